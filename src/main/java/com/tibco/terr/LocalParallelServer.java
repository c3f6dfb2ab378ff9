/*
 * Launches local engine child processes and drives each one through a socket message protocol,
 * with static entry points that look up a node by id in a shared registry and forward to that
 * instance. Building a server runs initServer, either inline or on a daemon thread. It opens a
 * listening socket, builds the command and environment, starts the process, and then starts
 * threads that read process output, read messages and send heartbeats. The state moves from
 * UNINITIALIZED to READY on initDone, to RUNNING when code is sent, back to READY on runDone, and
 * to NO_PROCESS when the output or message stream ends. Every instance shares one state lock and
 * change counter, so waitForStateChange wakes on activity from any node.
 */
package com.tibco.terr;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.tibco.terr.LocalParallelMessageHandler.MessageType;

public class LocalParallelServer {
  /**
   * The flag lives in a system property that getVerbose reads on every call, so any value counts
   * as on, since only its presence is tested.
   */
  public static void setVerbose(boolean v) {
    if (v) {
      System.setProperty("TERR_PARALLEL_VERBOSE", "TRUE");
    } else {
      System.clearProperty("TERR_PARALLEL_VERBOSE");
    }
  }

  public static boolean getVerbose() {
    return System.getProperty("TERR_PARALLEL_VERBOSE") != null;
  }

  /**
   * Only createNode adds entries and only nodesQuit removes them. Servers built directly through
   * the constructor or createLocalParallelServer are never registered.
   */
  private static Map<String, LocalParallelServer> m_nodeToServer = new HashMap<String, LocalParallelServer>();

  /**
   * Unknown or already quit ids fail here with IllegalStateException, so the static forwarders
   * never pass on a null server.
   */
  private static LocalParallelServer getServer(String id) {
    LocalParallelServer server = m_nodeToServer.get(id);
    if (server == null) {
      throw new IllegalStateException("server " + id + " not found");
    }
    return server;
  }

  /**
   * Passes no input or output handler, so engine output collects in m_outputBuffer for
   * readNodesOutput. Startup is asynchronous, so the returned id usually belongs to a node that is
   * still UNINITIALIZED.
   */
  public static String createNode(String execCommand) {
    String javaHome = System.getenv("JAVA_HOME");
    boolean javaIs64Bit = TerrJavaBits.is64BitJava();
    String terrHome = System.getenv("TERR_HOME");
    TerrJava.InputHandler inputHandler = null;
    TerrJava.OutputHandler outputHandler = null;
    String terrEngineParameters = null;
    boolean startAsync = true;
    Map<String, String> environmentVariables = null;
    LocalParallelServer server = createLocalParallelServer(execCommand, javaHome, javaIs64Bit, environmentVariables,
        terrHome, terrEngineParameters, inputHandler, outputHandler, startAsync);
    String id = server.m_id;
    m_nodeToServer.put(id, server);
    server.serverLog("createNode", id);
    return id;
  }

  private static long m_uniqueLong = 0;
  private static int m_nodeCounter = 0;
  private static Object m_uniqueLongSync = new Object();

  /**
   * The first call fixes the base to the current millis and later calls only raise the counter.
   * With a base of 5000 the calls return "5000:1", then "5000:2".
   */
  public static String createUniqueId() {
    synchronized (m_uniqueLongSync) {
      if (m_uniqueLong < 1) {
        m_uniqueLong = System.currentTimeMillis();
      }
      m_nodeCounter++;
      return m_uniqueLong + ":" + m_nodeCounter;
    }
  }

  public static LocalParallelServer createLocalParallelServer(String execCommand, String javaHome, boolean javaIs64Bit,
      Map<String, String> environmentVariables, String terrHome, String terrEngineParameters,
      TerrJava.InputHandler inputHandler, TerrJava.OutputHandler outputHandler, boolean startAsync) {
    return new LocalParallelServer(createUniqueId(), execCommand, javaHome, javaIs64Bit, environmentVariables, terrHome,
        terrEngineParameters, inputHandler, outputHandler, startAsync);
  }

  /**
   * Unknown ids are ignored, and interrupt itself sends nothing unless the engine is RUNNING.
   */
  public static void nodeInterrupt(String serverID) {
    LocalParallelServer server = m_nodeToServer.get(serverID);
    if (server != null) {
      server.interrupt();
    }
  }

  /**
   * quit sends the quit message and closes the socket, then the id is dropped from the registry,
   * so getNodesState reports "stopped" for it afterwards. Unknown ids are skipped.
   */
  public static void nodesQuit(String[] nodeIDs) {
    for (String id : nodeIDs) {
      LocalParallelServer server = m_nodeToServer.get(id);
      if (server != null) {
        server.quit();
        m_nodeToServer.remove(id);
      }
    }
  }

  public static void nodesInterrupt(String[] nodeIDs) {
    for (String id : nodeIDs) {
      LocalParallelServer server = m_nodeToServer.get(id);
      if (server != null) {
        server.interrupt();
      }
    }
  }

  /**
   * Returns one string per requested id, in the same order. An id missing from the registry gives
   * "stopped", and NO_PROCESS (process ended or failed to start) gives "crashed".
   */
  public static String[] getNodesState(String[] nodeIDs) {
    String[] states = new String[nodeIDs.length];
    for (int j = 0; j < nodeIDs.length; j++) {
      String id = nodeIDs[j];
      String state;
      LocalParallelServer server = m_nodeToServer.get(id);
      if (server == null) {
        state = "stopped";
      } else {
        EngineState eState = server.getEngineState();
        switch (eState) {
        case RUNNING:
          state = "running";
          break;
        case READY:
          state = "ready";
          break;
        case NO_PROCESS:
          state = "crashed";
          break;
        case UNINITIALIZED:
          state = "initializing";
          break;
        default:
          state = "stopped";
          break;
        }
      }
      states[j] = state;
    }
    return states;
  }

  /**
   * Drains each buffer: the text is read and cleared under the buffer's monitor, so output
   * appended by the reader threads is neither lost nor returned twice. Unknown ids give "".
   */
  public static String[] readNodesOutput(String[] nodeIDs) {
    String[] outputs = new String[nodeIDs.length];
    for (int j = 0; j < nodeIDs.length; j++) {
      String id = nodeIDs[j];
      String output;
      LocalParallelServer server = m_nodeToServer.get(id);
      if (server != null) {
        synchronized (server.m_outputBuffer) {
          output = server.m_outputBuffer.toString();
          server.m_outputBuffer.setLength(0);
        }
      } else {
        output = "";
      }
      outputs[j] = output;
    }
    return outputs;
  }

  public static String[] getAllNodes() {
    return m_nodeToServer.keySet().toArray(new String[0]);
  }

  /**
   * Shared by every server instance. m_stateChangeCount grows on each state change or new output,
   * and m_stateChangeCountLast is the count seen when waitForStateChange last returned early.
   */
  private static Object m_engineStateLock = new Object();
  private static int m_stateChangeCount = 0;
  private static int m_stateChangeCountLast = 0;

  /**
   * Returns at once when the count moved since it was last recorded, otherwise waits up to 5 s.
   * Example: count 3 and last 3 means it waits; output raises the count to 4 and wakes it; the
   * next call sees 4 != 3, records 4 and returns at once.
   */
  public static void waitForStateChange() {
    synchronized (m_engineStateLock) {
      if (m_stateChangeCount != m_stateChangeCountLast) {
        m_stateChangeCountLast = m_stateChangeCount;
        return;
      }
      try {
        m_engineStateLock.wait(5000);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Marker that convertExecCommandToArguments replaces with a literal double quote in each token,
   * because the tokenizer treats double quotes as delimiters.
   */
  public static final String INSERT_QUOTE_HERE = "${QUOTE_HERE}";

  /**
   * Sends only the total size, with offset 0 and no bytes; the chunks follow through
   * bufferSendChunk.
   */
  public static void bufferInit(String id, int totalSize) {
    getServer(id).sendMessage(MessageType.bufferInit, 0, totalSize, null);
  }

  public static void bufferSendChunk(String id, int offset, int totalSize, byte[] data) {
    getServer(id).sendMessage(MessageType.bufferSendChunk, offset, totalSize, data);
  }

  public static byte[] readMessageBuffer(String id) {
    return getServer(id).m_messageHandler.readMessageBuffer();
  }

  public static String readMessageBufferStatus(String id) {
    return getServer(id).m_messageHandler.readMessageBufferStatus();
  }

  public static void clearMessageBuffer(String id) {
    getServer(id).m_messageHandler.clearMessageBuffer();
  }

  public static void runCode(String id, String code) {
    getServer(id).runCode(code);
  }

  // run the code that was provided by the user
  public void runCode(String code) {
    // Allowed only from READY. The state is set to RUNNING before the send, and setEngineState
    // pokes the heartbeat thread so heartbeats start. runDone from the engine sets READY again.
    if (getEngineState() != EngineState.READY) {
      throw new IllegalStateException("server " + m_id + " not ready");
    }
    m_messageHandler.clearMessageBuffer();
    setEngineState(EngineState.RUNNING);
    sendMessage(MessageType.runCode, code);
  }

  /**
   * Same READY check and order of steps as runCode. The engine's reply arrives as
   * remoteEvaluateResult and is read through getEngineRemoteResult.
   */
  public void remoteEvaluateToString(String code) {
    if (getEngineState() != EngineState.READY) {
      throw new IllegalStateException("server " + m_id + " not ready: " + getEngineState());
    }
    m_messageHandler.clearMessageBuffer();
    setEngineState(EngineState.RUNNING);
    sendMessage(MessageType.remoteEvaluateToString, code);
  }

  /**
   * Same READY check and RUNNING transition as runCode, with the interactive message type.
   */
  public void remoteEvaluateInteractive(String code) {
    if (getEngineState() != EngineState.READY) {
      throw new IllegalStateException("server " + m_id + " not ready: " + getEngineState());
    }
    m_messageHandler.clearMessageBuffer();
    setEngineState(EngineState.RUNNING);
    sendMessage(MessageType.remoteEvaluateInteractive, code);
  }

  /**
   * The boolean only selects between the two execute message types, and the READY check and state
   * change are the same.
   */
  public void remoteEngineExecute(String code, boolean interactive) {
    if (getEngineState() != EngineState.READY) {
      throw new IllegalStateException("server " + m_id + " not ready: " + getEngineState());
    }
    m_messageHandler.clearMessageBuffer();
    setEngineState(EngineState.RUNNING);
    sendMessage(interactive ? MessageType.remoteEngineExecuteInteractive : MessageType.remoteEngineExecute, code);
  }

  /**
   * Sends all of data as one chunk at offset 0 before the code, so data must be non-null.
   */
  public static void runCodeWithData(String id, String code, byte[] data) {
    bufferInit(id, data.length);
    bufferSendChunk(id, 0, data.length, data);
    runCode(id, code);
  }

  public static void startSendingSerializedData(String id) {
    getServer(id).startSendingSerializedData();
  }

  public static void startReceivingSerializedData(String id) {
    getServer(id).startReceivingSerializedData();
  }

  public static void sendSerializedData(String id, byte[] data) {
    getServer(id).sendSerializedData(data);
  }

  public static byte[] receiveSerializedData(String id, int maxBufferSize) {
    return getServer(id).receiveSerializedData(maxBufferSize);
  }

  /**
   * Begins a chunked transfer toward the engine; the chunks then go through sendSerializedData.
   */
  public void startSendingSerializedData() {
    m_messageHandler.chunkSendStart();
  }

  public void startReceivingSerializedData() {
    m_messageHandler.chunkReceiveStart();
  }

  public void sendSerializedData(byte[] data) {
    m_messageHandler.chunkSend(data);
  }

  /**
   * A negative limit returns null without touching the handler. Otherwise one chunk is taken, and
   * null is returned for a null, empty or oversized chunk. With maxBufferSize 1024, a 2000-byte
   * chunk is taken from the handler and null is returned.
   */
  public byte[] receiveSerializedData(int maxBufferSize) {
    byte[] data;
    if (maxBufferSize < 0) {
      data = null;
    } else {
      data = m_messageHandler.chunkReceive();
    }
    if (data == null || data.length < 1 || data.length > maxBufferSize) {
      return null;
    }
    return data;
  }

  private String m_id; // Identifies the server
  /**
   * Raw command line, split into arguments by convertExecCommandToArguments when initServer runs.
   */
  private String m_execCommand;
  private String m_javaHome;
  private boolean m_javaIs64Bit;
  // TERR_HOME directory.
  private String m_terrHome;
  private Map<String, String> m_environmentVariables; // Environment variables.
                                                      // Default is null meaning
                                                      // no additional
                                                      // environment variables.
  private String[] m_execCommandArgs;

  /**
   * Set by doStartProcess. Standard error is merged into this process's input stream, which
   * OutputReader drains.
   */
  private Process m_process;
  private InputStream m_processInputStream;

  /**
   * Both storage and monitor for output text when no output handler is set. The reader threads cap
   * it at the last 100000 characters.
   */
  private StringBuffer m_outputBuffer = new StringBuffer();
  private TerrJava.OutputHandler m_outputHandler = null;
  private TerrJava.InputHandler m_inputHandler = null;

  /**
   * Both handlers are created in initServer and stay null until it runs.
   */
  private LocalParallelMessageHandler m_messageHandler = null;
  private LocalParallelSocketHandler m_socketHandler = null;

  private String m_terrEngineParameters = null;

  /**
   * UNINITIALIZED until the first initDone, NO_PROCESS once the process or message stream is gone
   * or startup failed.
   */
  public enum EngineState {
    UNINITIALIZED, NO_PROCESS, READY, RUNNING
  };

  /**
   * Volatile, but every read and write also goes through the shared m_engineStateLock.
   */
  private volatile EngineState m_engineState = EngineState.UNINITIALIZED;

  public EngineState getEngineState() {
    synchronized (m_engineStateLock) {
      return m_engineState;
    }
  }

  /**
   * All servers share this lock and counter, so a change on any node wakes every waiter. The
   * heartbeat thread is poked so that it follows the new state.
   */
  protected void setEngineState(EngineState state) {
    synchronized (m_engineStateLock) {
      m_engineState = state;
      m_stateChangeCount++;
      m_engineStateLock.notifyAll();
    }
    pokeHeartbeat();
  }

  /**
   * Raises the change count without changing the state, so waitForStateChange pollers also wake
   * when output arrives.
   */
  protected void notifyEngineState() {
    synchronized (m_engineStateLock) {
      m_stateChangeCount++;
      m_engineStateLock.notifyAll();
    }
  }

  protected class InitServer implements Runnable {
    public void run() {
      initServer();
    }
  }

  /**
   * Order matters: the port is known before the child starts, the socket accepts before the
   * process launches, and the message threads start only after the child connects. Any failure
   * ends in NO_PROCESS, with the message kept in m_engineError.
   */
  protected void initServer() {
    try {
      serverLog("InitServer", "start");
      m_messageHandler = new MessageHandler();
      m_socketHandler = new LocalParallelSocketHandler(m_messageHandler);

      // The port goes to the child through the SERVER_SOCKET_PORT_VARIABLE environment entry added
      // just below.
      int portNumber = m_socketHandler.getEphemeralPort();
      m_execCommandArgs = convertExecCommandToArguments(m_execCommand);
      ProcessBuilder pb = new ProcessBuilder(m_execCommandArgs);
      configureEngineProcessEnvironment(pb);
      Map<String, String> env = pb.environment();
      env.put(LocalParallelSocketHandler.SERVER_SOCKET_PORT_VARIABLE, Integer.toString(portNumber));
      // Merging stderr lets the single OutputReader drain both streams, so neither pipe fills up
      // and stalls the child.
      pb.redirectErrorStream(true);

      // start awaiting connection
      m_socketHandler.startAcceptingConnection();

      // Throws IllegalStateException if the process can't start; the catch below turns that into
      // NO_PROCESS.
      doStartProcess(pb);

      // Starts before the connection wait so that output the child writes while connecting is
      // drained and reaches the buffer.
      startDaemonThread(new OutputReader(), "OutputReader");
      // Blocks until the child connects; the message reader and heartbeat need the open socket.
      m_socketHandler.waitForConnectionAcceptance();
      startDaemonThread(new MessageReader(), "MsgReader");
      startDaemonThread(new MessageHeartbeat(), "MsgHeartbeat");
      // Polls until READY, NO_PROCESS or shutdown. MessageReader signals messageReadCond after
      // each message, and the 100000-microsecond (0.1 s) timeout also catches state set by other
      // threads, such as OutputReader's NO_PROCESS.
      while (!isShuttingDown()) {
        EngineState engState = getEngineState();
        if (engState == EngineState.READY) {
          break;
        } else if (engState == EngineState.NO_PROCESS) {
          throw new IllegalStateException("engine process unexpectedly died");
        }
        try {
          messageReadLock.lock();
          messageReadCond.await(100000, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
          // continue...
        } finally {
          messageReadLock.unlock();
        }
      }
    } catch (Throwable e) {
      serverLog("InitServer", e);
      m_engineError = e.getMessage();
      setEngineState(EngineState.NO_PROCESS);
    }
    // Repeats shutdown so that a quit arriving while init ran still sends quit and closes the
    // socket, since the earlier shutdown may have run before the handlers existed.
    if (isShuttingDown()) {
      shutdown();
    }
    serverLog("InitServer", "end");
  }

  /**
   * When startAsync is false the constructor blocks until the engine is READY or has failed. When
   * it is true it returns at once with the state UNINITIALIZED.
   */
  public LocalParallelServer(String id, String execCommand, String javaHome, boolean javaIs64Bit, Map<String, String> environmentVariables,
      String terrHome,
      String terrEngineParameters,
      TerrJava.InputHandler inputHandler,
      TerrJava.OutputHandler outputHandler,
      boolean startAsync) {
    m_id = id;
    m_execCommand = execCommand;
    m_javaHome = javaHome;
    m_javaIs64Bit = javaIs64Bit;
    m_environmentVariables = environmentVariables;
    m_terrHome = terrHome;
    m_inputHandler = inputHandler;
    m_outputHandler = outputHandler;
    m_terrEngineParameters = terrEngineParameters;

    if (startAsync) {
      startDaemonThread(new InitServer(), "init");
    } else {
      initServer();
    }
  }

  /**
   * Wraps each socket send in messageWriteLock and keeps send failures from propagating.
   */
  protected class MessageHandler extends LocalParallelMessageHandler {
    /**
     * Every message is written under messageWriteLock, so the heartbeat thread's messages never
     * interleave with those that other threads send, such as the chunks of a transfer.
     */
    public void sendMessage(MessageType type, int argSize, int argOff, int sendOff, int sendLength, byte[] sendBytes) {
      messageWriteLock.lock();
      try {
        super.sendMessage(type, argSize, argOff, sendOff, sendLength, sendBytes);
      } finally {
        messageWriteLock.unlock();
      }
    }

    /**
     * Send failures are only printed in verbose mode, and the caller continues.
     */
    protected void handleMessageSendFailure(String logInfoMsg) {
      if (getVerbose()) {
        System.out.println("handleMessageSendFailure: " + logInfoMsg);
      }
    }
  }

  /**
   * Reads the child's merged stdout and stderr as UTF-8 until end of stream, then closes the
   * streams, destroys the process, calls quit and sets NO_PROCESS, which also ends the heartbeat
   * loop.
   */
  protected class OutputReader implements Runnable {
    public void run() {
      serverLog("OutputReader", "start");

      InputStreamReader r = null;
      try {
        r = new InputStreamReader(new BufferedInputStream(m_processInputStream), "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }

      char[] buf = new char[1000];
      int numRead = 0;
      // read returns -1 only at end of stream, which ends the loop. Exceptions are logged and the
      // loop keeps going.
      while (numRead >= 0) {
        try {
          numRead = r.read(buf);
          if (numRead > 0) {
            if (getVerbose()) {
              System.out
                  .println("OutputReader-" + m_id + " read " + numRead + " chars: " + new String(buf, 0, numRead));
            }

            if (isServerLoggingEnabled()) {
              serverLog("OutputReader read " + numRead + " chars", new String(buf, 0, numRead));
            }

            // With a handler the text goes straight to it. Otherwise it is appended and trimmed to
            // the newest 100000 characters: at 100600 characters, the first 600 are deleted.
            synchronized (m_outputBuffer) {
              if (null != m_outputHandler) {
                m_outputHandler.write(String.valueOf(buf, 0, numRead), false);
              } else {
                m_outputBuffer.append(buf, 0, numRead);
                int bufLen = 100000;
                if (m_outputBuffer.length() > bufLen) {
                  m_outputBuffer.delete(0, m_outputBuffer.length() - bufLen);
                }
              }
            }

            // Wakes waitForStateChange pollers even though the state itself is unchanged.
            LocalParallelServer.this.notifyEngineState();
          }
        } catch (Exception e) {
          serverLog("OutputReader", e);
          if (getVerbose()) {
            System.out.println("OutputReader exception: " + e);
          }
        }
      }
      try {
        m_process.getInputStream().close();
      } catch (Exception e) {
      }
      try {
        m_process.getOutputStream().close();
      } catch (Exception e) {
      }
      try {
        m_process.getErrorStream().close();
      } catch (Exception e) {
      }
      try {
        m_process.destroy();
      } catch (Exception e) {
      }

      serverLog("OutputReader", "end");

      // quit marks the server as shutting down, so MessageReader stops recording errors as the
      // socket closes.
      quit();

      setEngineState(EngineState.NO_PROCESS);
      pokeHeartbeat();
    }
  }

  /**
   * Reentrant, because sendMessage holds it while MessageHandler.sendMessage takes it again on the
   * same thread. This keeps each message's log lines and bytes together.
   */
  private final Lock messageWriteLock = new ReentrantLock();

  /**
   * Exceptions from the handler reach the caller after the lock is released. The heartbeat thread
   * ends on such an exception.
   */
  protected void sendMessage(MessageType msg, int messageOffset, int messageTotalSize, byte[] messageBytes)
      throws IllegalStateException {
    messageWriteLock.lock();
    try {
      if (getVerbose()) {
        System.out.println(m_id + " sending message " + getMessageInfo(msg, messageOffset, messageTotalSize, messageBytes));
      }
      if (isServerLoggingEnabled()) {
        serverLog("sendMessage", getMessageInfo(msg, messageOffset, messageTotalSize, messageBytes));
      }
      m_messageHandler.sendMessage(msg, messageOffset, messageTotalSize, messageBytes);
      if (isServerLoggingEnabled()) {
        serverLog("sendMessage done", getMessageInfo(msg, messageOffset, messageTotalSize, messageBytes));
      }
    } finally {
      messageWriteLock.unlock();
    }
  }

  /**
   * Builds a log label from the type name, byte count, offset and total size. Twelve bytes of
   * runCode at offset 0 give "runCode[12,0,0]".
   */
  private String getMessageInfo(MessageType msg, int messageOffset, int messageTotalSize, byte[] messageBytes) {
    int bytesLen = messageBytes == null ? 0 : messageBytes.length;
    return msg.name() + "[" + bytesLen + "," + messageOffset + "," + messageTotalSize + "]";
  }

  protected void sendMessage(MessageType msg) throws IllegalStateException {
    sendMessage(msg, 0, 0, null);
  }

  /**
   * The string is sent as UTF-8 bytes with offset and total size 0.
   */
  protected void sendMessage(MessageType msg, String msgStr) throws IllegalStateException {
    byte[] bytes = null;
    if (msgStr == null) {
      bytes = new byte[0];
    }
    try {
      bytes = msgStr.getBytes("UTF-8");
    } catch (Throwable t) {
    }
    sendMessage(msg, 0, 0, bytes);
  }

  /**
   * Each step has its own catch, so a failed quit message still lets the socket close. Errors are
   * printed only in verbose mode.
   */
  private void shutdown() {
    try {
      sendMessage(MessageType.quit);
    } catch (Throwable t) {
      if (getVerbose()) {
        t.printStackTrace();
      }
    }
    try {
      m_socketHandler.shutdown();
    } catch (Throwable t) {
      if (getVerbose()) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Guards m_isShuttingDown, which initServer's wait loop and MessageReader's error handling read.
   */
  private Object m_shutdownLock = new Object();
  private boolean m_isShuttingDown;
  /**
   * Set under messageReadLock each time MessageReader handles a message.
   */
  private boolean m_messageRead;

  private boolean isShuttingDown() {
    synchronized (m_shutdownLock) {
      return m_isShuttingDown;
    }
  }

  /**
   * The flag is set once, but shutdown runs on every call, so a second quit sends another quit
   * message, whose failure shutdown catches.
   */
  public void quit() {
    synchronized (m_shutdownLock) {
      if (!m_isShuttingDown) {
        m_isShuttingDown = true;
      }
    }
    shutdown();
  }

  /**
   * Splits on characters up to and including space, and keeps a single- or double-quoted section
   * as one token without its quotes. Example: java -cp "a b" X${QUOTE_HERE} gives [java, -cp, a b,
   * X"]. Inside quotes StreamTokenizer also reads backslashes as escapes, and a quote directly
   * after word characters starts a new token.
   */
  public static String[] convertExecCommandToArguments(String execCommand) {
    Vector<String> vals = new Vector<String>();
    StreamTokenizer t = new StreamTokenizer(new StringReader(execCommand));
    // The later whitespace and quote settings override parts of the all-word range set first, so
    // the order of these calls matters.
    t.resetSyntax();
    t.wordChars(0, 255);
    t.quoteChar('\"');
    t.quoteChar('\'');
    t.whitespaceChars(0, ' ');
    try {
      while (t.nextToken() != StreamTokenizer.TT_EOF) {
        vals.add(t.sval.replace(INSERT_QUOTE_HERE, "\""));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Failed to parse the engine execution command", e);
    }
    String[] args = new String[vals.size()];
    for (int j = 0; j < args.length; j++) {
      args[j] = vals.get(j);
    }
    return args;
  }

  /**
   * Keeps the child's output stream for OutputReader; a start failure becomes
   * IllegalStateException.
   */
  protected void doStartProcess(ProcessBuilder pb) {
    try {
      m_process = pb.start();
      m_process.getOutputStream();
      m_processInputStream = m_process.getInputStream();
    } catch (IOException e) {
      throw new IllegalStateException("Unable to start the engine process", e);
    }
  }

  /**
   * Daemon threads don't keep the JVM alive. The name joins the runtime class name, the suffix and
   * the id, for example LocalParallelServer-MsgReader-5000:1.
   */
  protected void startDaemonThread(Runnable r, String suffix) {
    String thisClass = this.getClass().getSimpleName();
    String name = thisClass + "-" + suffix + "-" + m_id;
    Thread thread = new Thread(r, name);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Written by initServer failures, engine error messages and read failures in MessageReader, on
   * different threads without a lock.
   */
  private String m_engineError = null;

  /**
   * Last string carried by a remoteEvaluateResult message; the next such message replaces it.
   */
  private String m_engineRemoteResult = null;

  private String m_runDoneID;
  private String m_statusDoneID;

  public String getEngineError() {
    return m_engineError;
  }

  public String getEngineRemoteResult() {
    return m_engineRemoteResult;
  }

  /**
   * MessageReader signals this condition after each handled message, and initServer's startup loop
   * waits on it.
   */
  private final Lock messageReadLock = new ReentrantLock();
  private final Condition messageReadCond = messageReadLock.newCondition();

  private boolean StringIsEmpty(String s) {
    return s == null || s.length() < 1;
  }

  /**
   * Handles one message per pass. The first read failure sets NO_PROCESS, pokes the heartbeat and
   * ends the thread. Other threads read the results through the engine state, m_engineError,
   * m_engineRemoteResult and the output buffer.
   */
  protected class MessageReader implements Runnable {
    public void run() {
      serverLog("MessageReader", "start");
      while (true) {

        boolean okReadMsg = false;
        try {
          m_messageHandler.readMessage();
          okReadMsg = true;
        } catch (Throwable e) {
          if (getVerbose()) {
            System.out.println(m_id + " read message exception: " + e);
          }
          serverLog("MessageReader readMessage", e);
          if (!isShuttingDown()) {
            // An error already recorded, such as one the engine sent, is kept instead of this read
            // failure. Failures during shutdown are not recorded.
            if (StringIsEmpty(m_engineError)) {
              String msg = e.getMessage();
              if (msg == null) {
                msg = e.toString();
              }
              m_engineError = "Message read thrown an unexpected exception: " + msg;
            }
          }
        }

        if (!okReadMsg) {
          serverLog("m_messageHandler.readMessage", "EOF");
          setEngineState(EngineState.NO_PROCESS);
          pokeHeartbeat();
          return;
        } else {
          MessageType msg = m_messageHandler.getReadMessageType();
          if (getVerbose()) {
            System.out.println(m_id + " read message " + getMessageInfo(msg, m_messageHandler.getReadMessageOffset(),
                m_messageHandler.getReadMessageTotalSize(), m_messageHandler.getReadMessageByteArrayArg()));
          }
          serverLog("MessageReader readMessage", msg.toString());

          switch (msg) {
          // Both messages mean the engine can take work: initDone ends initServer's wait, and
          // runDone ends a run started by runCode.
          case initDone:
          case runDone:
            setEngineState(EngineState.READY);
            break;
          case remoteEvaluateResult:
            m_engineRemoteResult = m_messageHandler.getReadMessageStringArg();
            if (getVerbose()) {
              System.out.println("read remote result string: " + m_engineRemoteResult);
            }
            break;
          // handleRemoteReadLine replies at once or reads the line on a separate thread, so this
          // loop keeps reading messages.
          case remoteReadLine:
            handleRemoteReadLine();
            break;
          // Same handler-or-buffer rule and 100000-character cap as OutputReader.
          case output:
            String s = m_messageHandler.getReadMessageStringArg();
            synchronized (m_outputBuffer) {
              if (null != m_outputHandler) {
                m_outputHandler.write(s, false);
              } else {
                m_outputBuffer.append(s);
                int bufLen = 100000;
                if (m_outputBuffer.length() > bufLen) {
                  m_outputBuffer.delete(0, m_outputBuffer.length() - bufLen);
                }
              }
            }
            break;
          case error:
            m_engineError = m_messageHandler.getReadMessageStringArg();
            if (getVerbose()) {
              System.out.println("read message error string: " + m_engineError);
            }
            break;
          default:
            if (getVerbose()) {
              System.out.println("unknown message: msg=" + msg);
            }
            break;
          }

          // Wakes initServer's startup loop so it checks the state without waiting out its
          // timeout.
          messageReadLock.lock();
          try {
            m_messageRead = true;
            messageReadCond.signalAll();
          } finally {
            messageReadLock.unlock();
          }
        }
      }
    }
  }

  /**
   * In any state but RUNNING nothing is sent, so an idle engine never gets a stray interrupt.
   */
  public void interrupt() throws IllegalStateException {
    if (getEngineState() == EngineState.RUNNING) {
      sendMessage(MessageType.interrupt);
    }
  }

  /**
   * Always replies, with an empty string when readLine fails or returns null, so the engine is
   * never left waiting for an answer.
   */
  protected class RemoteReadLine implements Runnable {
    public void run() {
      String line = null;
      try {
        line = m_inputHandler.readLine();
      } catch (Throwable t) {
      }
      m_messageHandler.sendMessage(MessageType.remoteReadLineResult, null == line ? "" : line);
    }
  }

  /**
   * With no input handler the reply is an immediate empty string. Otherwise the read runs on its
   * own daemon thread because readLine may block.
   */
  public void handleRemoteReadLine() {
    if (null == m_inputHandler) {
      m_messageHandler.sendMessage(MessageType.remoteReadLineResult, "");
    } else {
      startDaemonThread(new RemoteReadLine(), "readLine");
    }
  }

  private final Lock heartbeatLock = new ReentrantLock();
  private final Condition heartbeatCond = heartbeatLock.newCondition();
  /**
   * Remembers a poke that came while the heartbeat thread was not waiting, so the next wait
   * returns at once.
   */
  private boolean heartBeatPoked;

  private void pokeHeartbeat() {
    heartbeatLock.lock();
    try {
      heartBeatPoked = true;
      heartbeatCond.signalAll();
    } finally {
      heartbeatLock.unlock();
    }
  }

  /**
   * While RUNNING it sends a heartbeat, then waits for the timeout or a poke. While READY or
   * UNINITIALIZED it sleeps until poked. NO_PROCESS or a failed send ends the thread.
   */
  protected class MessageHeartbeat implements Runnable {
    public void run() {
      serverLog("MessageHeartbeat", "start");
      while (true) {
        EngineState state = getEngineState();

        if (state == EngineState.RUNNING) {
          try {
            sendMessage(MessageType.heartbeat);
          } catch (Throwable e) {
            serverLog("MessageHeartbeat", e);
            return;
          }
          // The value is in microseconds, so 60 * 1000 gives 60 ms between heartbeats unless a
          // poke comes first.
          waitHeartbeat(60 * 1000);
        } else if (state == EngineState.READY || state == EngineState.UNINITIALIZED) {
          waitHeartbeat(0); // wait until poked
        } else {
          // NO_PROCESS
          serverLog("MessageHeartbeat", "end");
          return;
        }

      }
    }

    /**
     * A timeout of 0 or less waits without limit. The finally block clears the poke flag on every
     * exit, so each poke is used once.
     */
    private void waitHeartbeat(int timeoutMicros) {
      heartbeatLock.lock();
      try {
        while (!heartBeatPoked) {
          if (timeoutMicros > 0) {
            // The timed wait ends when its time is up, so the next heartbeat is sent.
            if (!heartbeatCond.await(timeoutMicros, TimeUnit.MICROSECONDS)) {
              break;
            }
          } else {
            heartbeatCond.await();
          }
        }
      } catch (InterruptedException e) {
        return;
      } finally {
        heartBeatPoked = false;
        heartbeatLock.unlock();
      }
    }
  } // class MessageHeartbeat

  private static String m_serverLoggerFilename = null;
  private static Object m_serverLoggerLock = new Object();
  private static PrintWriter m_serverLoggerStream = null;

  /**
   * Reads the stream without the lock; callers use it only to skip building log text.
   */
  public static boolean isServerLoggingEnabled() {
    return m_serverLoggerStream != null;
  }

  /**
   * Closes any open log first. A name longer than one character opens that file and truncates it.
   * Null or a one-character name leaves logging off.
   */
  public static void setServerLogging(String outputFile) throws Exception {
    synchronized (m_serverLoggerLock) {
      if (m_serverLoggerStream != null) {
        m_serverLoggerStream.flush();
        m_serverLoggerStream.close();
        m_serverLoggerStream = null;
      }
      m_serverLoggerFilename = outputFile;
      if (m_serverLoggerFilename != null && m_serverLoggerFilename.length() > 1) {
        m_serverLoggerStream = new PrintWriter(new BufferedWriter((new FileWriter(m_serverLoggerFilename))));
      }
    }
  }

  /**
   * Writes a line of the form date : id : tag : msg. The PrintWriter has no autoflush, so text
   * reaches the file when the buffer fills or setServerLogging closes it.
   */
  public void serverLog(String tag, String msg) {
    // The stream is checked under the lock, because setServerLogging may close it meanwhile.
    synchronized (m_serverLoggerLock) {
      if (m_serverLoggerStream != null) {
        m_serverLoggerStream.write((new Date()).toString());
        m_serverLoggerStream.write(" : ");
        m_serverLoggerStream.write(m_id);
        m_serverLoggerStream.write(" : ");
        if (tag != null) {
          m_serverLoggerStream.write(tag);
          m_serverLoggerStream.write(" : ");
        }
        m_serverLoggerStream.write(msg);
        m_serverLoggerStream.write("\n");
      }
    }
  }

  /**
   * Same line layout, with the stack trace in place of the message text.
   */
  public void serverLog(String tag, Throwable t) {
    // The stream is checked under the lock, because setServerLogging may close it meanwhile.
    synchronized (m_serverLoggerLock) {
      if (m_serverLoggerStream != null) {
        m_serverLoggerStream.write((new Date()).toString());
        m_serverLoggerStream.write(" : ");
        m_serverLoggerStream.write(m_id);
        m_serverLoggerStream.write(" : ");
        if (tag != null) {
          m_serverLoggerStream.write(tag);
          m_serverLoggerStream.write(" : ");
        }
        t.printStackTrace(m_serverLoggerStream);
        m_serverLoggerStream.write("\n");
      }
    }
  }

  /**
   * Checks dir/dir2/target first, then dir/target when checkThisDir is set, then each entry of dir
   * as dir2, one level deep. It returns the matching directory with a trailing slash. Example: for
   * /t/lib holding x/libengine.so it returns /t/lib/x/. File.list gives no fixed order, so with
   * several matches the result is not fixed.
   */
  private static String findDirContainingTarget(String target, String dir, String dir2,
      boolean checkThisDir, boolean checkSubDirs) {
    // first check the dir2 subdirectory:
    if (dir2 != null && !dir2.equals("")) {
      String subDirPath = dir + "/" + dir2 + "/";
      if (new File(subDirPath + target).isFile()) {
        return subDirPath;
      }
    }
    if (checkThisDir) {
      String thisDir = dir + "/";
      if (new File(thisDir + target).isFile()) {
        return thisDir;
      }
    }
    if (checkSubDirs && new File(dir).isDirectory()) {
      String[] groups = new File(dir).list();
      for (String group : groups) {
        String found = findDirContainingTarget(target, dir, group, false, false);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Returns the directory path with a trailing slash, or null when the library is not found.
   */
  private static String findEngineLibDir(String terrHome, String targetShortName, boolean windows,
      boolean x64) {
    if (windows) {
      // Windows always searches terrHome/bin and does not check
      // subdirs, expects that the x64 or i386 indicates arch.
      String found = findDirContainingTarget(targetShortName, terrHome + "/bin",
          x64 ? "x64" : "i386", true, false);
      if (found != null) {
        return found;
      }
    } else {
      // Unix searches terrHome/lib and its direct subdirs
      String found = findDirContainingTarget(targetShortName, terrHome + "/lib", null, true, true);
      if (found != null) {
        return found;
      }
    }

    return null;
  }

  /**
   * Sets TERR_HOME and JAVA_HOME for the child, puts the engine library directory on the search
   * paths, and passes the engine parameters. It throws IllegalStateException when no library
   * directory is found.
   */
  public void configureEngineProcessEnvironment(ProcessBuilder pb) {
    String terrHome = m_terrHome;
    pb.environment().put("TERR_HOME", terrHome);

    pb.environment().put("JAVA_HOME", m_javaHome);

    boolean windows = System.getProperty("os.name", "unknown").toLowerCase().contains("windows");
    boolean mac = System.getProperty("os.name", "unknown").toLowerCase().indexOf("mac") >= 0;

    // Java 32 or 64 bit matters only on Windows.
    boolean x64 = m_javaIs64Bit;

    // The library file name follows the platform: engine.dll on Windows, libengine.dylib on Mac,
    // libengine.so otherwise.
    String targetShortName = windows ? "engine.dll" : mac ? "libengine.dylib" : "libengine.so";

    String engineLibDir = findEngineLibDir(terrHome, targetShortName, windows, x64);

    if (engineLibDir == null) {
      String sysStr = windows ? "(Windows, " + (x64 ? "64" : "32") + "-bit)" : mac ? "(Mac)" : "(Linux)";
      throw new IllegalStateException("TERR engine library file '" + targetShortName + "'" + " " + sysStr + " not found in"
          + " '" + terrHome + "'");
    }

    // prepend the engine library directory to PATH
    String sysPathSep = System.getProperty("path.separator");
    String path = System.getenv("PATH");
    // The library directory goes first, so its libraries win over PATH entries: with /t/lib/ and
    // PATH /usr/bin on Unix this gives /t/lib/:/usr/bin.
    String updatedPath = engineLibDir + sysPathSep + (path == null ? "" : path);
    pb.environment().put("PATH", updatedPath);
    // Both spellings are set, with the same value.
    pb.environment().put("Path", updatedPath);

    // Unlike PATH, the directory is appended here, and this holds on Mac too, which also gets
    // DYLD_LIBRARY_PATH below.
    if (!windows) {
      String libpath = System.getenv("LD_LIBRARY_PATH");
      if (StringIsEmpty(libpath)) {
        pb.environment().put("LD_LIBRARY_PATH", engineLibDir);
      } else {
        pb.environment().put("LD_LIBRARY_PATH", libpath + sysPathSep + engineLibDir);
      }
    }
    if (mac) {
      String dyPath = System.getenv("DYLD_LIBRARY_PATH");
      if (StringIsEmpty(dyPath)) {
        pb.environment().put("DYLD_LIBRARY_PATH", engineLibDir);
      } else {
        pb.environment().put("DYLD_LIBRARY_PATH", dyPath + sysPathSep + engineLibDir);
      }
    }

    // Always set, as an empty string when there are no parameters.
    pb.environment().put(LocalParallelEngine.ENGINE_PARAMETERS_TAG, null == m_terrEngineParameters ? "" : m_terrEngineParameters);

    // Put last, so caller-supplied variables override any value set above, including PATH and
    // TERR_HOME.
    if (null != m_environmentVariables) {
      pb.environment().putAll(m_environmentVariables);
    }
  }

  /**
   * Collects bytes and sends a chunk each time bufferSize bytes are held; close sends the rest and
   * then the null end marker. With bufferSize 4 and 10 bytes written, it sends chunks of 4 and 4,
   * then 2 and null on close. A bufferSize of 0 fails on the first write.
   */
  private static class SerializedDataWriter extends OutputStream {
    int m_maxChunkSize;
    byte[] m_buf;
    int m_numUsed;
    LocalParallelServer m_server;

    public SerializedDataWriter(int bufferSize, LocalParallelServer server) {
      m_maxChunkSize = bufferSize;
      m_buf = new byte[m_maxChunkSize];
      m_numUsed = 0;
      m_server = server;
    }

    @Override
    public void write(int b) throws IOException {
      // OutputStream's array writes come through here byte by byte, so every path fills and
      // flushes the same buffer.
      m_buf[m_numUsed++] = (byte) b;
      if (m_numUsed >= m_maxChunkSize) {
        flushBuffer();
      }
    }

    @Override
    public void close() throws IOException {
      if (m_numUsed > 0) {
        flushBuffer();
      }
      // send the end of chunks marker
      m_server.sendSerializedData(null);
    }

    /**
     * Sends a copy trimmed to the bytes used, so refilling m_buf afterwards doesn't change the
     * chunk already passed on.
     */
    public void flushBuffer() {
      int chunkLength = m_numUsed;
      m_numUsed = 0;
      byte[] chunk = Arrays.copyOf(m_buf, chunkLength);
      m_server.sendSerializedData(chunk);
    }
  }

  /**
   * Pulls a chunk only when the previous one is used up. A null, empty or oversized chunk ends the
   * stream for good.
   */
  private static class SerializedDataReader extends InputStream {
    int m_maxChunkSize;
    byte[] m_buf;
    int m_numUsed;
    LocalParallelServer m_server;
    boolean m_closed;

    public SerializedDataReader(int bufferSize, LocalParallelServer server) {
      m_maxChunkSize = bufferSize;
      m_buf = null;
      m_numUsed = 0;
      m_server = server;
      m_closed = false;
    }

    @Override
    public int read() throws IOException {
      if (m_closed) {
        return -1;
      }
      if (m_buf == null) {
        // receiveSerializedData returns null for empty or too-large chunks, so any of these reads
        // as end of stream.
        m_buf = m_server.receiveSerializedData(m_maxChunkSize);
        if (m_buf == null) {
          m_closed = true;
          return -1;
        }
        m_numUsed = 0;
      }
      // The mask gives 0 to 255, so byte 0xFF returns 255 and not -1, which would mean end of
      // stream.
      int val = m_buf[m_numUsed++] & 0xff;
      // Dropping the spent chunk makes the next read fetch a new one. Three-byte chunks give three
      // reads each.
      if (m_numUsed >= m_buf.length) {
        m_buf = null;
      }
      return val;
    }

    @Override
    public void close() throws IOException {
      // if we close before receiving the last chunk, the remaining chunks
      // are left unread.
      m_closed = true;
    }
  }

  /**
   * Wraps this server's sendSerializedData so callers can use ordinary stream writes; close sends
   * the end marker.
   */
  public OutputStream createSerializedDataWriter(int bufferSize) {
    return new SerializedDataWriter(bufferSize, this);
  }

  /**
   * Wraps receiveSerializedData in an InputStream; bufferSize is the largest chunk accepted before
   * the stream ends.
   */
  public InputStream createSerializedDataReader(int bufferSize) {
    return new SerializedDataReader(bufferSize, this);
  }

}
