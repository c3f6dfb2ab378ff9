/*
 * Frames typed messages over a pair of byte streams and reassembles the larger payloads they
 * carry. Each message is a 16-byte header, an optional payload and a 4-byte tail, written by the
 * sendMessage overloads and parsed by readOneMessage, which checks both magic words and keeps the
 * last message's type, sizes and bytes for the getters. Two chunked transfers ride on top:
 * bufferInit/bufferSendChunk fill a preallocated byte array in place, and the serializedConnection
 * messages run a stop-and-wait session in which each chunk must be acknowledged before the next is
 * sent. That session is a state machine guarded by m_chunkSync, advanced by the reading thread in
 * chunkProcessReceivedMessage and by caller threads in chunkSend and chunkReceive. A bounded trace
 * of sends, reads and state changes is added to error text.
 */
package com.tibco.terr;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Handles communication for parallel invocations using local socket communication
 */
public class LocalParallelMessageHandler
{

  /**
   * Types of messages that can be communicated between ParallelJob/ParallelEngine objects
   */
  public enum MessageType
  {
    /**
     * The position of each constant is its type byte on the wire, so inserting or reordering
     * constants changes what is written and how incoming headers decode.
     */
    runCode,
    interrupt,
    status,
    quit,
    heartbeat,
    error,
    percent,
    message,
    statusDone,
    output,
    runDone,
    warnings,
    runTask,
    initDone,
    bufferInit,
    bufferSendChunk,
    serializedConnectionStart,
    serializedConnectionChunk,
    serializedConnectionChunkAck,
    serializedConnectionEnd,
    remoteEvaluateToString,
    remoteEvaluateInteractive,
    remoteEvaluateResult,
    remoteEngineExecuteInteractive,
    remoteEngineExecute,
    remoteReadLine,
    remoteReadLineResult,
    unknown
  }
  
  private int m_readSleep = 0;
  private int m_readTimeout = 0;
  
  private InputStream inputStream;

  private OutputStream outputStream; 
  
  HashMap<String, Object> lastReturnedObject = null;
  
  /**
   * Key into message data map for storing the type of the message
   */
  public static final String MESSAGE_KEY_TYPE = "type";

  /**
   * Key into message data map for storing a string content
   */
  public static final String MESSAGE_STRING_CONTENT = "content.string";

  /**
   * Key into message data map for storing an object content
   */
  public static final String MESSAGE_OBJECT_CONTENT = "content.object";

  public static String newline = System.getProperty("line.separator");

  private LocalParallelSocketHandler communicationProtocolHandler;

  // marker bases for the first 4 bytes of a message header and for the 4-byte message tail
  private static final int HEAD_MAGIC = 0x7ABC0000;
  private static final int TAIL_MAGIC = 0x5DEF0000;
  
  /**
   * Stores the raw streams used by both the framed protocol and the object streams; it must run
   * before any send or read, since sendMessage rejects a null output stream and reads would
   * dereference a null input.
   */
  public void onOpenStreams(InputStream inputStream, OutputStream outputStream) throws IOException
  {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
  }

  protected String getSubstringForLogging(String s)
  {
    // Keeps at most the first 1000 characters; null passes through as null rather than throwing.
    return s == null ? null : s.substring(0, Math.min(1000, s.length()));
  }
  
  protected void setSocketTimeout(int timeout) throws SocketException
  {
    // Delegates to the socket handler, so setCommunicationProtocolHandler must have been called
    // first or this throws a NullPointerException.
    getCommunicationProtocolHandler().setSocketTimeout(timeout);
  }

  /**
   * Read a serialized HashMap from the input stream.
   * @return the map read from the stream
   * @throws IOException
   * @throws ClassNotFoundException 
   */
  protected HashMap<String, Object> readObject() throws IOException, ClassNotFoundException
  {
    // a new ObjectInputStream is created for every read
    return (HashMap<String, Object>) getInputStream().readObject();
  }

  public void setReadSleep(int numSeconds)
  {
    m_readSleep = numSeconds;
  }

  public int getReadSleep()
  {
    return m_readSleep;
  }

  public void setReadTimeout(int numSeconds)
  {
    m_readTimeout = numSeconds;
  }

  public int getReadTimeout()
  {
    return m_readTimeout;
  }

  protected ObjectInputStream getInputStream() throws IOException
  {
    // Every call wraps the stream anew, and the ObjectInputStream constructor reads a stream
    // header, so each readObject expects the peer to write a fresh header before every object, as
    // getOutputStream does on this side.
    return new ObjectInputStream(inputStream);
  }

  protected ObjectOutputStream getOutputStream() throws IOException
  {
    return new ObjectOutputStream(outputStream);
  }


  protected void setInputStream(InputStream is)
  {
    this.inputStream = is;
  }

  protected void setOutputStream(OutputStream os)
  {
    this.outputStream = os;
  }
  
  public LocalParallelSocketHandler getCommunicationProtocolHandler()
  {
    return communicationProtocolHandler;
  }

  public void setCommunicationProtocolHandler(LocalParallelSocketHandler communicationProtocolHandler)
  {
    this.communicationProtocolHandler = communicationProtocolHandler;
  }


  private void writeIntToBytes(byte[] dest, int offset, int v)
  {
    // Writes v big-endian: byte 3 gets the low 8 bits and each pass shifts the next byte down, so
    // 0x7ABC0303 becomes 7A BC 03 03.
    for (int i=3; i>=0; i--)
    {
      dest[offset+i] = (byte)(v&0xFF);
      v = v>>8;
    }
  }
  
  private int readIntFromBytes(byte[] src,int offset)
  {
    int v = 0;
    for (int i=0; i<4; i++)
    {
      // The 0xFF mask stops a negative byte from sign-extending; without it 0xBC would add as -68
      // and corrupt the higher bytes.
      v = (v<<8)+(0xFF&src[offset+i]);
    }
    return v;
  }

  /**
   * Scratch space reused by every send for both the 16-byte header and the 4-byte tail.
   */
  private byte[] m_sendMessageHeader = new byte[16];
  
  public void sendMessage(MessageType type, int argSize, int argOff, int sendOff, int sendLength, byte[] sendBytes)
  {
    try {
      if (type == null) {
        throw new IllegalStateException("Message name is null");
      }

      if (outputStream == null) {
        throw new IllegalStateException("outputStream is null");
      }
      addTrace("sent:"+type.toString());
      
      // make sure runDone has a trace
      if (MessageType.runDone == type && null == sendBytes) {
        // A runDone sent without payload carries the current trace text instead, which the peer
        // stores as m_runDoneTrace; the string overload never reaches this because it turns null
        // into an empty, non-null array.
        String trace = getTrace();
        if (null == trace) {
          trace = "";
        }
        try {
          sendBytes = trace.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          sendBytes = new byte[0];
        }
        sendLength = sendBytes.length;
      }

      // write the 16-byte header
      int typeOrdinal = type.ordinal();
      // Packs the ordinal into the two low bytes, e.g. quit (ordinal 3) gives 0x7ABC0000 + 3 +
      // 0x300 = 0x7ABC0303; the reader recomputes this to detect a corrupt or misaligned stream.
      writeIntToBytes(m_sendMessageHeader, 0, HEAD_MAGIC + typeOrdinal +0x100*typeOrdinal);
      writeIntToBytes(m_sendMessageHeader, 4, sendLength);
      // The argSize value lands in the word the reader takes as the chunk offset and argOff in the
      // word it takes as the total size, which is how chunkSend passes offset 0 and total
      // data.length.
      writeIntToBytes(m_sendMessageHeader, 8, argSize);
      writeIntToBytes(m_sendMessageHeader, 12, argOff);
      outputStream.write(m_sendMessageHeader, 0, 16);  // header in 16 bytes

      // optionally write the data
      if (null != sendBytes && sendLength > 0)
      {
        // The header length must equal the bytes written here, since the reader consumes exactly
        // that many before expecting the tail.
        outputStream.write(sendBytes, sendOff, sendLength);      
      }
      
      // write the 4-byte tail
      writeIntToBytes(m_sendMessageHeader, 0, TAIL_MAGIC + typeOrdinal +0x100*typeOrdinal);
      outputStream.write(m_sendMessageHeader, 0, 4);

      // Flushing pushes the whole frame out now, so a peer blocked in readOneMessage sees it
      // without waiting for further sends.
      outputStream.flush();
    } catch (Exception e) {
      // Every failure, including the null checks above, ends here; the default handler ignores it,
      // so sends fail silently unless a subclass overrides handleMessageSendFailure.
      handleMessageSendFailure(MessageFormat.format("Failed while sending message of type {0} due to {1}: {2}", type, e.getClass().getSimpleName(), e.getMessage()));
    }
  }

  public void sendMessage(MessageType type, int argSize, int argOff, byte[] msg)
  {
    // A null array is sent as a header and tail with length 0.
    sendMessage(type, argSize, argOff, 0, msg==null?0:msg.length, msg);
  }

  public void sendMessage(MessageType type, String msg)
  {
    byte[] bytes = null;
    if (null == msg) {
      msg = "";
    }
    try {
      bytes = msg.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
        bytes = new byte[0];
    }
    sendMessage(type, 0, 0, bytes);
  }
  
  public void sendMessage(MessageType type)
  {
    sendMessage(type, 0, 0, 0, 0, null);
  }


  /**
   * Called when sending a message to the local parallel process fails
   *
   * @param message
   *          description of the failure
   */
  protected void handleMessageSendFailure(String message)
  {
    // If subclass has exception handling, it can implement this method
  }

  /**
   * Destination of a bufferInit/bufferSendChunk transfer; chunks are copied in at their offsets
   * until readMessageBuffer hands the array over.
   */
  byte[] m_readMessageBuffer = null;
  /**
   * Empty while the transfer is healthy; any text marks it failed and makes later chunks be
   * discarded until a valid bufferInit or clearMessageBuffer resets it.
   */
  String m_readMessageBufferStatus = "";

  public void readMessage() throws Exception {
    // The read-sleep value is passed unchanged as the socket timeout, values below 1 becoming 0;
    // timeouts are retried inside the byte readers, so they never end a read.
    setSocketTimeout(m_readSleep < 1 ? 0 : m_readSleep);
    // Keeps consuming chunk-related messages and returns after the first other message, whose
    // details stay available through the getReadMessage getters.
    while (readOneMessage()) {}
  }
  
  public void readBytesIntoBuf(byte[] buf, int offset, int length) throws IOException
  {
    int startAt = 0;
    // Blocks until exactly length bytes are in buf; a length of 0 returns at once, end of stream
    // throws and socket timeouts just retry.
    while (startAt < length) {
      try {
        int read = inputStream.read(buf, offset+startAt, length-startAt);
        if (read < 0) {
          throw new IOException("read message EOF");
        }
        startAt += read;
      } catch(SocketTimeoutException e) {}
    }
  }
  
  private byte[] m_readDiscardBuffer = new byte[4000]; // this should only be used inside this method or readMessage()
  
  public void readBytesAndDiscard(int length) throws IOException
  {
    int startAt = 0;
    while (startAt < length) {
      try {
        // Reads at most 4000 bytes per pass into the scratch array, so a 10000-byte payload takes
        // at least three reads; the data is dropped but still consumed so the tail lines up.
        int read = inputStream.read(m_readDiscardBuffer, 0, Math.min(length-startAt, m_readDiscardBuffer.length));
        if (read < 0) {
          throw new IOException("read message EOF");
        }
        startAt += read;
      } catch(SocketTimeoutException e) {}
    }
  }

  protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
  /**
   * Hex-dumps the first len bytes, two uppercase digits per byte; len must not exceed
   * bytes.length.
   */
  public static String bytesToHex(byte[] bytes, int len)
  {
      char[] hexChars = new char[len * 2];
      for ( int j = 0; j < len; j++ ) {
          int v = bytes[j] & 0xFF;
          hexChars[j * 2] = hexArray[v >>> 4];
          hexChars[j * 2 + 1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
  }
  
  private byte[] m_readMessageHeader = new byte[16];
  /**
   * Ordinal-to-type table used to decode the type byte of an incoming header.
   */
  private static MessageType[] m_allMessages = LocalParallelMessageHandler.MessageType.values();
  
  /**
   * Fields of the last message read, overwritten by each readOneMessage and exposed by the getters
   * below.
   */
  MessageType m_readMessageType;
  int m_readMessageLength;
  int m_readMessageOffset;
  int m_readMessageTotalSize;
  byte[] m_readMessageBytes;

  public boolean readOneMessage() throws Exception {
    // throws an exception if there is an error in the message stream
    // returns true if this is a chunked message

    // read the initial 16 bytes
    readBytesIntoBuf(m_readMessageHeader, 0, 16);
    int head = readIntFromBytes(m_readMessageHeader, 0);
    m_readMessageLength = readIntFromBytes(m_readMessageHeader, 4);
    m_readMessageOffset = readIntFromBytes(m_readMessageHeader, 8);
    m_readMessageTotalSize = readIntFromBytes(m_readMessageHeader, 12);
    // The low byte holds the ordinal; the full-word comparison below also checks the magic and the
    // repeated ordinal byte.
    int rawType = head & 0xFF;

    // an invalid header means the message stream is corrupt
    if (head < 0 || rawType < 0 || rawType >= m_allMessages.length || head != HEAD_MAGIC + rawType + 0x100*rawType
        || m_readMessageLength < 0 || m_readMessageOffset < 0 || m_readMessageTotalSize < 0
        || m_readMessageOffset > m_readMessageTotalSize) {
      // Throws rather than skipping ahead, since with a bad header neither the payload length nor
      // the stream position can be relied on.
      throw new IllegalStateException("read message bad header [" + bytesToHex(m_readMessageHeader,16) + "," + m_readMessageLength + "," + m_readMessageOffset + "," + m_readMessageTotalSize + "]");
    }
    m_readMessageType = m_allMessages[rawType];
    addTrace("read:"+m_readMessageType.toString());
    
    // Cleared first so a message without payload never exposes the previous message's bytes.
    m_readMessageBytes = null;
    // process the argument in one of the following ways
    
    if (m_readMessageType == MessageType.bufferInit) {
      // A valid bufferInit carries no payload and only announces the total size, e.g. total 10000
      // followed by chunks at offsets 0, 4000, 8000 with lengths 4000, 4000, 2000.
      if (m_readMessageLength != 0 || m_readMessageOffset != 0 || m_readMessageTotalSize < 0) { // need not match message
        m_readMessageBuffer = null;
        m_readMessageBufferStatus = "bad bufferInit message: " + m_readMessageLength + "/" + m_readMessageOffset + "/" + m_readMessageTotalSize;
        readBytesAndDiscard(m_readMessageLength);
      }
      else if (m_readMessageBuffer == null || m_readMessageBuffer.length != m_readMessageTotalSize) {
        m_readMessageBuffer = null;
        m_readMessageBufferStatus = "bufferInit: Java out of memory";
        try {
          // An OutOfMemoryError leaves the buffer null and the status set, so every chunk of this
          // transfer is discarded; success clears any earlier error.
          m_readMessageBuffer = new byte[m_readMessageTotalSize];
          m_readMessageBufferStatus = "";
        } catch (OutOfMemoryError e) {
        }
      }
      else {
        // a buffer of the same size already exists; reuse it
        m_readMessageBufferStatus = "";
      }
    } else if (m_readMessageType == MessageType.bufferSendChunk) {
      // Once the transfer has failed, its later chunks are skipped rather than written into a
      // stale or null buffer.
      if (0 != m_readMessageBufferStatus.length()) {
        readBytesAndDiscard(m_readMessageLength);
      }
      else if (m_readMessageBuffer == null || m_readMessageBuffer.length != m_readMessageTotalSize || m_readMessageOffset+m_readMessageLength > m_readMessageTotalSize) {
        // A chunk that would run past the end, or belongs to a transfer of another size, fails the
        // whole transfer, e.g. offset 8000 with length 4000 against total 10000.
        m_readMessageBufferStatus = "bufferSendChunk: bad buffer: " + (m_readMessageBuffer == null ? "null" : m_readMessageBuffer.length) + " msg: " + m_readMessageLength + "/" + m_readMessageOffset + "/" + m_readMessageTotalSize;
        m_readMessageBuffer = null;
        readBytesAndDiscard(m_readMessageLength);
      }
      else {
        // the chunk is good, read the bytes into the buffer
        readBytesIntoBuf(m_readMessageBuffer, m_readMessageOffset, m_readMessageLength);
      }
    } else if (m_readMessageType == MessageType.serializedConnectionChunk) {
      // note: chunk size 0 is legal but weird
      if (m_readMessageLength >= 0 && m_readMessageOffset == 0 && m_readMessageLength == m_readMessageTotalSize) {
        // Only a whole chunk is accepted, offset 0 and length equal to the total; any other form
        // is read and dropped so the tail still lines up.
        receiveSerializedConnectionChunk();
      }
      else {
        readBytesAndDiscard(m_readMessageLength);
      }
    } else {
      // Process like a normal message
      if (m_readMessageLength > 0) {
        // A zero-length payload leaves the bytes null, which getReadMessageStringArg reports as an
        // empty string.
        m_readMessageBytes = new byte[m_readMessageLength];
        readBytesIntoBuf(m_readMessageBytes, 0, m_readMessageLength);
      }
    }

    // read the tail, then compare it to make sure it's good
    readBytesIntoBuf(m_readMessageHeader,0,4);
    int tail = readIntFromBytes(m_readMessageHeader, 0);
    // The tail must repeat the header's type; a mismatch means the declared length did not match
    // the bytes sent.
    if (tail != TAIL_MAGIC + rawType + 0x100*rawType) {
      throw new IllegalStateException("read message bad tail [" + bytesToHex(m_readMessageHeader,4) + "]");
    }
    
    // The chunk state advances only after the whole frame, tail included, has been validated.
    chunkProcessReceivedMessage(m_readMessageType);

    // chunk-related messages report true
    switch (m_readMessageType) {
      // serializedConnectionChunkAck is not in this list, so readMessage returns after an ack.
      case bufferInit:
      case bufferSendChunk:
      case serializedConnectionStart:
      case serializedConnectionChunk:
      case serializedConnectionEnd:
        return true;
      default:
        return false;
    }
  }
  
  
  public MessageType getReadMessageType() {
    return m_readMessageType;
  }

  public int getReadMessageOffset() {
    return m_readMessageOffset;
  }

  public int getReadMessageTotalSize() {
    return m_readMessageTotalSize;
  }

  public int getReadMessageChunkSize() {
    return m_readMessageLength;
  }

  public byte[] getReadMessageByteArrayArg() {
    return m_readMessageBytes;
  }
  
  /**
   * Decodes the last payload as UTF-8, giving an empty string when there was none.
   */
  public String getReadMessageStringArg() {
    try {
      if (m_readMessageBytes == null) {
        return "";
      } else {
        return (new String(m_readMessageBytes, "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return "";
    }
  }
  
  /**
   * read the complete message buffer
   * 
   * @return complete message buffer if receipt was successful, null if it was not or has already been returned
   */
  public byte[] readMessageBuffer()
  {
    // Handing the buffer over clears it, so a second call returns null; nothing here records
    // whether every chunk arrived, so callers check readMessageBufferStatus and judge completeness
    // themselves.
    byte[] b = m_readMessageBuffer;
    m_readMessageBuffer = null;
    return b;
  }
  
  /**
   * clear the message buffer state, for example, after retrieving complete buffer or after detecting error
   */
  public void clearMessageBuffer()
  {
    m_readMessageBuffer = null;
    m_readMessageBufferStatus = "";
  }
  
  /**
   * status of the message buffer
   * 
   * @return empty string if the buffer is fine, otherwise a description of the problem
   */
  public String readMessageBufferStatus()
  {
    return m_readMessageBufferStatus;
  }

  /**
   * states of a serialized connection session
   */
  public enum ChunkState {
    OFF, // no chunk session is active
    SEND_READY, // ready to send the next chunk or the end marker
    SEND_WAIT, // a chunk or the end marker has been sent, waiting for the acknowledgement
    RECEIVE_READY, // a chunk or the end marker has been received and can be taken by chunkReceive()
    RECEIVE_WAIT, // waiting to receive the next chunk or the end marker
  };
  
  /**
   * Latest chunk received in the session; while the state is RECEIVE_READY a null here means the
   * end marker arrived.
   */
  public byte[] m_chunkBytes = null;
  /**
   * Monitor for all chunk fields, shared by the reading thread and the threads calling chunkSend
   * or chunkReceive; every state change notifies it.
   */
  public Object m_chunkSync = new Object();
  public ChunkState m_chunkState = ChunkState.OFF; // call setChunkState() to set this
  /**
   * Why the session last went OFF, shown in error text by getChunkStateInfo.
   */
  public String m_chunkOffReason = "init";

  public void chunkReceiveStart()
  {
    synchronized (m_chunkSync) {
      // Marks this side as receiver ahead of the peer's serializedConnectionStart, which sets the
      // same state when read.
      setChunkState(ChunkState.RECEIVE_WAIT);
      m_chunkSync.notifyAll();
    }
  }
    
  public void chunkSendStart()
  {
    synchronized (m_chunkSync) {
      // The start message goes out before the state allows the first chunkSend.
      sendMessage(MessageType.serializedConnectionStart);
      setChunkState(ChunkState.SEND_READY);
      m_chunkSync.notifyAll();
    }
  }

  /**
   * Number of wait passes before chunkSend or chunkReceive gives up; each pass waits at most one
   * second and ends early on any notify, so 300 bounds the wait at about five minutes.
   */
  public int m_chunkWaitSeconds = 300;
  public void chunkSend(byte[] data) throws IllegalStateException
  {
    for (int timeSpentWaiting = 0; timeSpentWaiting < m_chunkWaitSeconds; timeSpentWaiting++) {
      synchronized (m_chunkSync) {
        // While the previous chunk is unacknowledged the loop waits; the reading thread moves
        // SEND_WAIT to SEND_READY on serializedConnectionChunkAck.
        if (!chunkStateIs(ChunkState.SEND_WAIT)) {
          if (chunkStateIs(ChunkState.SEND_READY)) {
            // A null argument sends the end marker instead of a chunk.
            if (data == null) {
              sendMessage(MessageType.serializedConnectionEnd);
            } else {
              sendMessage(MessageType.serializedConnectionChunk, 0, data.length, data);
            }
            setChunkState(ChunkState.SEND_WAIT);
            m_chunkSync.notifyAll();
            return;
          } else {
            // Any state other than SEND_READY or SEND_WAIT, such as OFF after the peer sent error
            // or quit, fails at once.
            throw new IllegalStateException("chunkSend bad state: " + getChunkStateInfo());
          }
        }
        try {
          // Interruptions are ignored and simply count as one pass.
          m_chunkSync.wait(1000);
        } catch (InterruptedException e) {
        }
      }
    }
    throw new IllegalStateException("chunkSend wait timeout: " + getChunkStateInfo());
  }
  
  public String getChunkStateInfo()
  {
    // Format: state, the OFF reason in brackets, the trace in braces and the last runDone trace in
    // angle brackets.
    return m_chunkState + (m_chunkState == ChunkState.OFF ? " [" + m_chunkOffReason + "]" : "") + "{" + getTrace() + "} <" + m_runDoneTrace + ">";
  }
  
  /**
   * end the send started with chunkSendStart(), waiting until the previous chunk
   * has been acknowledged before sending the end marker
   */
  public void chunkSendEnd()
  {
    synchronized (m_chunkSync) {
      // Waits for the last chunk's ack, then sends the end marker; the session goes OFF without
      // waiting for that marker's ack, which chunkProcessReceivedMessage then ignores. The wait
      // inside chunkSend releases this monitor fully, so the reading thread can still deliver
      // acks.
      chunkSend(null); // this will throw an error if it fails anywhere
      setChunkState(ChunkState.OFF);
      m_chunkOffReason = "chunkSendEnd()";
      m_chunkSync.notifyAll();
    }
  }

  public byte[] chunkReceive()
  {
    for (int timeSpentWaiting = 0; timeSpentWaiting < m_chunkWaitSeconds; timeSpentWaiting++) {
      synchronized (m_chunkSync) {
        if (!chunkStateIs(ChunkState.RECEIVE_WAIT)) {
          if (chunkStateIs(ChunkState.RECEIVE_READY)) {
            // The ack goes out as soon as the chunk is taken, which releases the peer's next
            // chunkSend.
            sendMessage(MessageType.serializedConnectionChunkAck);
            byte[] b = m_chunkBytes;
            m_chunkBytes = null;
            if (null == b) { // null marks the end of the session
              setChunkState(ChunkState.OFF);
              m_chunkOffReason = "chunkReceive(null)";
            } else {
              setChunkState(ChunkState.RECEIVE_WAIT);
            }
            m_chunkSync.notifyAll();
            return b;
          } else {
            throw new IllegalStateException("chunkReceive bad state: " + getChunkStateInfo());
          }
        }
        try {
          m_chunkSync.wait(1000);
        } catch (InterruptedException e) {
        }
      }
    }
    throw new IllegalStateException("chunkReceive wait timeout: " + getChunkStateInfo());
  }

  private void receiveSerializedConnectionChunk()
  {
    // this is called only from readOneMessage(), in that thread
    synchronized (m_chunkSync) {
      // The payload is consumed in both branches so the following tail read stays aligned;
      // chunkProcessReceivedMessage then makes the chunk visible by setting RECEIVE_READY.
      m_chunkBytes = null;
      // Any throwable during the read is swallowed, leaving m_chunkBytes null.
      try {
        if (chunkStateIs(ChunkState.RECEIVE_WAIT)) { // if in right state, read in the bytes
          byte[] b = new byte[m_readMessageLength];
          readBytesIntoBuf(b, 0, m_readMessageLength);
          m_chunkBytes = b;
        }
        else {
          readBytesAndDiscard(m_readMessageLength); // not expecting a chunk, discard it
        }
      } catch (Throwable t) {
      }
    }
  }
  
  // called from readOneMessage() to update the chunk state for the received message
  private void chunkProcessReceivedMessage(MessageType type)
  {
    synchronized (m_chunkSync) {
      boolean chunkStateError = false;
      switch (type) {
        case serializedConnectionStart:
          // A start message resets the receiving side whatever state it was in.
          setChunkState(ChunkState.RECEIVE_WAIT);
          m_chunkSync.notifyAll();
          break;
        case serializedConnectionChunk:
          if (chunkStateIs(ChunkState.RECEIVE_WAIT)) {
            setChunkState(ChunkState.RECEIVE_READY);
            m_chunkSync.notifyAll();
          } else {
            chunkStateError = true;
          }
          break;
        case serializedConnectionEnd:
          if (chunkStateIs(ChunkState.RECEIVE_WAIT)) {
            m_chunkBytes = null; // tell the caller there are no more bytes by writing the null indicator
            setChunkState(ChunkState.RECEIVE_READY);
            m_chunkSync.notifyAll();
          } else {
            chunkStateError = true;
          }
          break;
        case serializedConnectionChunkAck:
          if (chunkStateIs(ChunkState.SEND_WAIT)) {
            setChunkState(ChunkState.SEND_READY);
            m_chunkSync.notifyAll();
          } else {
            chunkStateError = true;
          }
          break;
        // No break here, so after saving the peer's trace runDone takes the same path as
        // interrupt, quit and error, aborting a session that is waiting on the peer.
        case runDone:
          m_runDoneTrace = getReadMessageStringArg();
        case interrupt:
        case quit:
        case error:
          // Only a waiting side is aborted; a READY state is left for its thread to finish.
          if (chunkStateIs(ChunkState.RECEIVE_WAIT) || chunkStateIs(ChunkState.SEND_WAIT)) {
            chunkStateError = true;
            // notifyAll() is at end of routine, in chunkStateError check!
          }
          break;
        default:
          // nothing to process
          break;
      }
      // Errors on a session already OFF are ignored, which tolerates late acks and stray chunks
      // after it ended.
      if (chunkStateError && !chunkStateIs(ChunkState.OFF)) {
        m_chunkOffReason = "processing message " + type + " w state " + m_chunkState;
        setChunkState(ChunkState.OFF);
        m_chunkSync.notifyAll();
      }
    }
  }

  public boolean chunkStateIs(ChunkState state)
  {
    return state == m_chunkState;
  }

  /**
   * Does not lock; callers hold m_chunkSync so the state and its trace entry change together.
   */
  public void setChunkState(ChunkState state) {
    m_chunkState = state;
    addTrace(state.toString());
  }
  
  private final int MAXTRACE = 500;
  public String m_runDoneTrace = "";
  public StringBuffer m_trace = new StringBuffer(MAXTRACE+50);
  public Object m_traceSync = new Object();
  
  public void addTrace(String trace)
  {
    synchronized (m_traceSync) {
      // Keeps only the newest 500 characters: at 520 after an append the first 20 are cut, so the
      // oldest entry may be partial; m_traceSync makes append and trim one step.
      m_trace.append("|").append(trace);
      if (m_trace.length() > MAXTRACE) {
        m_trace.delete(0, m_trace.length()-MAXTRACE);
      }
    }
  }

  public String getTrace()
  {
    synchronized (m_traceSync) {
      return m_trace.toString();
    }
  }
}
