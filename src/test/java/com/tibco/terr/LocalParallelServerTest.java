/*
 * Starts one worker node, running LocalParallelEngine in a child JVM, once for the whole class.
 * The tests share it and it is quit at the end. Each test that runs code waits until the node
 * reports "ready" again, alternating waitForStateChange with readNodesOutput to collect output.
 * The last tests need no node: they cover message framing over in-memory streams, a socket handler
 * whose stream opening fails, and command splitting.
 */
package com.tibco.terr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Worker nodes as the engine's parallel package drives them, and the message frames between them. */
public class LocalParallelServerTest {
  private static File log;
  private static String node;

  /**
   * The java binary and the jar path are in double quotes, which, as execCommandArguments shows,
   * keep a path with spaces as one argument.
   */
  private static String javaCommand() {
    return "\"" + System.getProperty("java.home") + "/bin/java\" -classpath \"" + System.getenv("TERR_HOME")
        + "/library/terrJava/java/terrJava.jar\" com.tibco.terr.LocalParallelEngine";
  }

  private static String state(String id) {
    return LocalParallelServer.getNodesState(new String[] {id})[0];
  }

  /** Waits until the node is ready again after a request, and returns its output meanwhile. */
  private static String waitReady(String id) {
    // Output is appended on every pass so that text read before "ready" is kept. The loop always
    // waits at least once and gives up after 30 seconds, after which the assertion below fails.
    StringBuilder output = new StringBuilder();
    long end = System.currentTimeMillis() + 30000;
    do {
      LocalParallelServer.waitForStateChange();
      output.append(LocalParallelServer.readNodesOutput(new String[] {id})[0]);
    } while (!state(id).equals("ready") && System.currentTimeMillis() < end);
    assertEquals("ready", state(id));
    return output.toString();
  }

  @BeforeClass
  public static void createNode() throws Exception {
    log = File.createTempFile("server", ".log");
    LocalParallelServer.setServerLogging(log.getPath());
    node = LocalParallelServer.createNode(javaCommand());
    // Right after createNode the node is "initializing", and runCode on it must throw
    // IllegalStateException.
    assertEquals("initializing", state(node));
    try {
      LocalParallelServer.runCode(node, "1");
      fail("ran on a node that is not ready");
    } catch (IllegalStateException expected) {
    }
    waitReady(node);
  }

  @AfterClass
  public static void quit() throws Exception {
    // Logging is switched off before the file is read, and the file must hold this node's
    // createNode entry.
    LocalParallelServer.nodesQuit(new String[] {node});
    assertEquals("stopped", state(node));
    LocalParallelServer.setServerLogging(null);
    String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(text, text.contains(node + " : createNode"));
  }

  @Test
  public void runCodeOutput() {
    LocalParallelServer.runCode(node, "cat(6*7)");
    String output = waitReady(node);
    // Output can still arrive after "ready", so polling goes on for up to five more seconds for
    // the 42 that cat(6*7) prints.
    long end = System.currentTimeMillis() + 5000;
    while (!output.contains("42") && System.currentTimeMillis() < end) {
      LocalParallelServer.waitForStateChange();
      output += LocalParallelServer.readNodesOutput(new String[] {node})[0];
    }
    assertTrue(output, output.contains("42"));
  }

  @Test
  public void heartbeatsWhileRunning() throws Exception {
    File beats = File.createTempFile("heartbeat", ".log");
    // Logging moves to its own file and is switched off in finally. After this test the class log
    // gets no more entries, and quit only needs the createNode line written at the start.
    LocalParallelServer.setServerLogging(beats.getPath());
    try {
      LocalParallelServer.runCode(node, "Sys.sleep(0.5)");
      waitReady(node);
    } finally {
      LocalParallelServer.setServerLogging(null);
    }
    String text = new String(Files.readAllBytes(beats.toPath()), "UTF-8");
    assertTrue(text, text.contains(node + " : sendMessage : heartbeat"));
  }

  @Test
  public void buffersBothWays() throws Exception {
    // On the node, the code reads the three-byte data buffer and serializes c(length, 7L). It then
    // sends the bytes back as a single chunk at offset 0 after bufferInit gives their count.
    LocalParallelServer.runCodeWithData(node,
        "got <- .JavaMethod('com/tibco/terr/LocalParallelEngine','readMessageBuffer','()[B')\n"
        + "b <- .JavaMethod('com/tibco/terr/TerrData','writeToTerrFormat','(Lcom/tibco/terr/TerrData;)[B', c(length(got), 7L))\n"
        + ".JavaMethod('com/tibco/terr/LocalParallelEngine','bufferInit','(I)V', length(b))\n"
        + ".JavaMethod('com/tibco/terr/LocalParallelEngine','bufferSendChunk','(II[B)V', 0L, length(b), b)",
        new byte[] {1, 2, 3});
    waitReady(node);
    assertEquals("", LocalParallelServer.readMessageBufferStatus(node));
    // An empty status means the buffer arrived whole, and decoding it gives 3, the count of bytes
    // sent, followed by 7.
    assertArrayEquals(new int[] {3, 7}, ((TerrInteger) TerrData.readFromTerrFormat(LocalParallelServer.readMessageBuffer(node))).data);
  }

  private static LocalParallelMessageHandler reader(ByteArrayOutputStream sent) throws Exception {
    LocalParallelMessageHandler reader = new LocalParallelMessageHandler();
    reader.onOpenStreams(new ByteArrayInputStream(sent.toByteArray()), new ByteArrayOutputStream());
    return reader;
  }

  @Test
  public void messageFrames() throws Exception {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    LocalParallelMessageHandler sender = new LocalParallelMessageHandler();
    sender.onOpenStreams(new ByteArrayInputStream(new byte[0]), sent);
    sender.sendMessage(LocalParallelMessageHandler.MessageType.runCode, "cat(1)");
    LocalParallelMessageHandler reader = reader(sent);
    // readOneMessage returns false for this runCode message and true for each buffer message
    // below.
    assertTrue(!reader.readOneMessage());
    assertEquals(LocalParallelMessageHandler.MessageType.runCode, reader.getReadMessageType());
    assertEquals("cat(1)", reader.getReadMessageStringArg());

    // One copy flips a bit in the last byte and the other zeroes the first byte, so damage at
    // either end of a frame must be rejected.
    byte[] badTail = sent.toByteArray();
    badTail[badTail.length - 1] ^= 1;
    byte[] badHead = sent.toByteArray();
    badHead[0] = 0;
    for (byte[] bad : new byte[][] {badHead, badTail}) {
      ByteArrayOutputStream corrupt = new ByteArrayOutputStream();
      corrupt.write(bad);
      try {
        reader(corrupt).readOneMessage();
        fail("corrupt frame read");
      } catch (IllegalStateException expected) {
      }
    }

    sent.reset();
    // The chunk of four bytes at offset 2 runs past the four bytes announced, and the reader
    // records a "bad buffer" status instead of throwing.
    sender.sendMessage(LocalParallelMessageHandler.MessageType.bufferInit, 0, 4, null);
    sender.sendMessage(LocalParallelMessageHandler.MessageType.bufferSendChunk, 2, 4, new byte[4]);
    reader = reader(sent);
    assertTrue(reader.readOneMessage());
    assertEquals("", reader.readMessageBufferStatus());
    assertTrue(reader.readOneMessage());
    assertTrue(reader.readMessageBufferStatus(), reader.readMessageBufferStatus().startsWith("bufferSendChunk: bad buffer"));
  }

  @Test(timeout = 10000)
  public void failedStreamOpeningReachesTheWaitingCaller() throws Exception {
    // The handler fails in onOpenStreams. The waiting caller must then get an
    // IllegalStateException carrying that failure as its cause, and the timeout stops the test if
    // it would block forever.
    LocalParallelSocketHandler server = new LocalParallelSocketHandler(new LocalParallelMessageHandler() {
      public void onOpenStreams(InputStream in, OutputStream out) throws IOException {
        throw new IOException("no streams");
      }
    });
    server.startAcceptingConnection();
    InetSocketAddress address = new InetSocketAddress("localhost", server.getEphemeralPort());
    try (SocketChannel write = SocketChannel.open(address); SocketChannel read = SocketChannel.open(address)) {
      server.waitForConnectionAcceptance();
      fail("accepted although the streams did not open");
    } catch (IllegalStateException expected) {
      assertEquals("no streams", expected.getCause().getMessage());
    } finally {
      server.shutdown();
    }
  }

  @Test
  public void execCommandArguments() {
    // Runs of spaces separate arguments without producing empty ones. Double or single quotes keep
    // spaces inside one argument and are then dropped, and ${QUOTE_HERE} becomes a literal double
    // quote.
    assertArrayEquals(new String[] {"run", "a b", "c d", "x\"y"},
        LocalParallelServer.convertExecCommandToArguments("run \"a b\"  'c d' x${QUOTE_HERE}y"));
  }
}
