/*
 * Runs a TERR engine node as its own process. It reads a socket port from the environment,
 * connects a message handler over that socket and starts the engine with buffered output. It then
 * proves the engine works by having it call back into Java, and tells the peer initDone. A
 * MessageReader thread dispatches incoming messages. Code requests are handed under m_codeLock to
 * a CodeRunner thread, which evaluates the code and answers with result, error, output and runDone
 * messages. A one-shot shutdown, started by either thread or by a failure, interrupts running code
 * and quits the engine on its own thread.
 */
package com.tibco.terr;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.tibco.terr.LocalParallelMessageHandler.MessageType;
import com.tibco.terr.TerrJava.InputHandler;
import com.tibco.terr.TerrJava.OutputHandler;

/**
 * Runs a TERR engine node that receives code over a socket connection
 * and reports output and results back through messages.
 */
public class LocalParallelEngine
{
   /**
    * Verbose tracing is on when the TERR_PARALLEL_VERBOSE system property is set to any value,
    * even an empty one.
    */
   public static boolean getVerbose()
   {
      return (null != System.getProperty("TERR_PARALLEL_VERBOSE"));
   }
   
   /**
    * Single instance assigned by main once the constructor returns; the static API methods below
    * dereference it without a null check, so they need construction to have finished.
    */
   public static LocalParallelEngine  m_engine = null;
   
   /**
    * Returns right after initDone; the reader and code-runner threads it created are non-daemon,
    * so they keep the process alive until shutdown ends them.
    */
   public static void main(String[] args)
   {
      if (getVerbose())
      {
         System.out.println("LocalParallelEngine.main started");
         System.out.flush();
      }
      try
      {
         String portStr = System.getenv(LocalParallelSocketHandler.SERVER_SOCKET_PORT_VARIABLE);
         if (portStr == null)
            throw new IllegalStateException("No socket port specified");
         m_engine = new LocalParallelEngine(Integer.parseInt(portStr));
         // Sent only after the constructor has started the engine and testEval passed, so the peer
         // knows the node can run code.
         m_engine.sendMessage(MessageType.initDone);
         if (getVerbose())
         {
            System.out.println("sent initDone message");
            System.out.flush();
         }
      }
      catch (Throwable e)
      {
         // Missing or non-numeric port, engine start failure or a failed test all end here; if
         // m_engine is still null, shutdown only sets the flag that stops the reader loop.
         e.printStackTrace();
         System.out.flush();
         System.err.flush();
         shutdown();
      }
   }
   
   /**
    * Announces a transfer of totalSize bytes with no payload; bufferSendChunk then sends each
    * piece with its offset within that total.
    */
   public static void bufferInit(int totalSize)
   {
      m_engine.sendMessage(MessageType.bufferInit, 0, totalSize, null);
   }
   public static void bufferSendChunk(int offset, int totalSize, byte[] bytes)
   {
      m_engine.sendMessage(MessageType.bufferSendChunk, offset, totalSize, bytes);
   }
   public static byte[] readMessageBuffer()
   {
      return m_engine.m_messageHandler.readMessageBuffer();
   }
   public static void clearMessageBuffer()
   {
      m_engine.m_messageHandler.clearMessageBuffer();
   }
   public static String readMessageBufferStatus()
   {
      return m_engine.m_messageHandler.readMessageBufferStatus();
   }
   
   ////////////////////////////////////////////////////////////////////////////
   
   protected class MessageHandler extends LocalParallelMessageHandler
   {
      /**
       * Records the failure as the engine error, then tries to report it as an error message; if
       * that send also fails, pending output is flushed and the trace appears only in verbose
       * mode.
       */
      protected void handleMessageSendFailure(String errMsg)
      {
         LocalParallelEngine.this.setEngineError(errMsg);
         try
         {
            sendMessage(MessageType.error, errMsg);
         }
         catch (Throwable e)
         {
            LocalParallelEngine.this.sendStackTrace(e);
         }
      }
   }

   private LocalParallelMessageHandler      m_messageHandler = null;
   private LocalParallelSocketHandler       m_socketHandler  = null;

   /**
    * Written under m_bufLock through setEngineError and runCode; emptied at the start of each run.
    */
   protected String                         m_engineError        = ""; 
   /**
    * Code and request type handed from the reader thread to CodeRunner by runCode.
    */
   protected String                         m_engineCode         = ""; 
   private MessageType                      m_engineMessageType  = MessageType.unknown; 
   /**
    * Set by onInterrupt and shutdown to end a pending readLine wait; runCode clears it before each
    * new run.
    */
   protected static volatile boolean        m_interrupt          = false;
   /**
    * True while CodeRunner is inside a run; changed under shutdownLock, and shutdown polls it to
    * give running code time to stop.
    */
   private static boolean                   m_codeRunnerRunningCode = false; 
   
   protected class MessageReader implements Runnable
   {
      /**
       * Loops until a quit message arrives or shutdown begins, dispatching each message by type.
       */
      public void run()
      {
         MessageType lastMsg = null;
         try
         {
            boolean done = false;
            while (!m_shutdownStarted && !done)
            {
               m_messageHandler.readMessage();
               MessageType msg = m_messageHandler.getReadMessageType();
               lastMsg = msg;
               if (getVerbose())
                  System.out.println("read message " + getMessageInfo(msg, m_messageHandler.getReadMessageOffset(), m_messageHandler.getReadMessageTotalSize(), m_messageHandler.getReadMessageByteArrayArg()));
               switch (msg)
               {
               case interrupt:
                  onInterrupt();
                  break;
               case quit:
                  done = true;
                  break;
                  
               // All five code requests share one hand-off; the type is stored so CodeRunner picks
               // how to evaluate and whether to send a result.
               case runCode:
               case remoteEvaluateToString:
               case remoteEvaluateInteractive:
               case remoteEngineExecuteInteractive:
               case remoteEngineExecute:
                  String code = m_messageHandler.getReadMessageStringArg();
                  if (getVerbose())
                     System.out.println("read message code [" + msg + "] : " + code);
                  runCode(msg, code);
                  break;
                  
               // Answer to a remoteReadLine request; storing it wakes
               // SendMessageInputHandler.readLine.
               case remoteReadLineResult:
                  setReadLine(m_messageHandler.getReadMessageStringArg());
                  break;
                  
               default:
                  if (getVerbose())
                     System.out.println("read unknown message: " + msg);
                  break;
                  
               }
            }
         }
         catch (IllegalStateException e)
         {
            // Flushes buffered engine output so it reaches the peer before the stack trace is
            // printed.
            sendOutput();
            e.printStackTrace();
            System.out.flush();
            System.err.flush();
         }
         catch (Throwable e)
         {
            sendStackTrace(e);
         }
         
         // This should get done on all exit paths:
         if (getVerbose())
         {
            System.out.println("shutdown from MessageReader.  last msg: " + lastMsg);
            System.out.flush();
         }
         // Runs after quit as well as after errors; shutdown is one-shot, so a second call from
         // CodeRunner returns at once.
         shutdown();
      }
   }
   
   public LocalParallelEngine(int port)
   {
      if (getVerbose())
      {
         System.out.println("creating LocalParallelEngine(" + port + ")");
         System.out.flush();
      }
      m_messageHandler = new MessageHandler();
      m_socketHandler = new LocalParallelSocketHandler(m_messageHandler, port);
      
      // Start this thread before TERR starts.
      startThreadWithLowPriority(new MessageReader(), "MessageReader");
      
      // Zero read sleep while idle; runCode raises it to 100 while code runs, and CodeRunner puts
      // it back to 0 after runDone.
      m_messageHandler.setReadSleep(0);
      m_messageHandler.setReadTimeout(0);
      
      if (getVerbose())
      {
         System.out.println("calling startEngine()");
         System.out.flush();
      }
      // Throws IllegalStateException if the engine fails to start or to answer testEval, which
      // propagates to main and triggers shutdown.
      startEngine();
      if (getVerbose())
      {
         System.out.println("startEngine() done");
         System.out.flush();
      }
      
      // Started only after the engine has passed its test, so it never picks up code before the
      // engine is ready.
      startThreadWithLowPriority(new CodeRunner(), "CodeRunner");
      if (getVerbose())
      {
         System.out.println("CodeRunner() thread started");
         System.out.flush();
      }
   }
   
   /**
    * Threads made here inherit non-daemon status, so they keep the process running.
    */
   static protected void startThreadWithLowPriority(Runnable job, String name)
   {
      Thread t = new Thread(job, name);
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
   }
      
   public class CodeRunner implements Runnable
   {
      /**
       * Any escaping failure is flushed and traced, then shutdown runs so the node stops as soon
       * as its runner dies.
       */
      public void run()
      {
         try
         {
            codeRunnerLoop();
         }
         catch(Throwable e)
         {
            sendStackTrace(e);
         }
         // This should get done on all exit paths:
         shutdown();
      }
   }
   
   /**
    * Set by runCode and cleared by CodeRunner only after runDone has been sent.
    */
   private static boolean m_codeReadyToRun = false;
   private static final Lock m_codeLock = new ReentrantLock();
   private static final Condition m_codeCondition = m_codeLock.newCondition();
   /**
    * Remembers a signal, so a runCode signal sent while CodeRunner is not waiting is not lost;
    * reset at the end of every loop pass.
    */
   private static boolean m_lockCondition = false;

   /**
    * Clears m_interrupt first so an interrupt from an earlier run does not end readLine loops in
    * this one. All is done under m_codeLock, so a request that comes while code runs waits for the
    * run to end before it changes anything; the fields are also written under m_bufLock, the same
    * lock used by get/setEngineError.
    */
   public void runCode(MessageType msgType, String code)
   {
      m_codeLock.lock();
      try
      {
         m_interrupt = false;

         m_bufLock.lock();
         try
         {
            m_engineError = "";
            m_engineCode = code;
            m_engineMessageType= msgType;
         }
         finally
         {
            m_bufLock.unlock();
         }
         // Read sleep of 100 while code runs; the value is set before the shutdown check, so it
         // also holds if the request is then dropped.
         m_messageHandler.setReadSleep(100);
         // Once shutdown has begun, the request is stored but CodeRunner is never signalled.
         if (m_shutdownStarted)
            return;
         m_codeReadyToRun = true;
         m_lockCondition = true;
         m_codeCondition.signal();
      }
      finally
      {
         m_codeLock.unlock();
      }
   }
   
   /**
    * Each pass holds m_codeLock for the whole run. It claims m_codeRunnerRunningCode under
    * shutdownLock so shutdown sees a consistent state. It then evaluates by request type, clears
    * the flag, sends runDone and waits for the next signal.
    */
   private void codeRunnerLoop() throws Exception
   {
      while (!m_shutdownStarted)
      {
         m_codeLock.lock();
         try
         {
            if (m_codeReadyToRun)
            {
               // make sure we don't enter the code runner while shutdown has begun
               shutdownLock.lock();
               try
               {
                  if (m_shutdownStarted)
                     return;
                  m_codeRunnerRunningCode = true;
               }
               finally
               {
                  shutdownLock.unlock();
               }
               
               String code = m_engineCode;
               // Null code is traced and skipped, but the pass still ends with runDone.
               if (code == null)
                  m_messageHandler.addTrace("execNull");
               // Run the code
               if (code != null)
               {
                  switch (m_engineMessageType)
                  {
                  // Plain runCode sends no result message; errors go to the engine error and the
                  // output, and the peer only sees runDone.
                  case runCode:
                     try
                     {
                        m_messageHandler.addTrace("exec:" + code);
                        evaluateInEngine(code);
                     }
                     catch (Throwable e)
                     {                                 
                        m_messageHandler.addTrace("execError:" + e);
                        sendStackTrace(e);
                        setEngineError(e.getClass().getName() + ": " + e.getMessage());
                     }
                     m_messageHandler.addTrace("execDone:" + code);
                     break;
                     
                  // Remote requests send remoteEvaluateResult, then an error message with the
                  // engine's last error message, then flushed output, in that order.
                  case remoteEvaluateToString:
                  case remoteEvaluateInteractive:
                  case remoteEngineExecuteInteractive:
                  case remoteEngineExecute:
                     try
                     {
                        String result = null;
                        switch (m_engineMessageType)
                        {
                        case remoteEvaluateToString: result = TerrJava.evaluateToString(code); break;
                        case remoteEvaluateInteractive: result = TerrJava.evaluateInteractive(code); break;
                        case remoteEngineExecuteInteractive: result = TerrJava.engineExecute(code, true); break;
                        case remoteEngineExecute: result = TerrJava.engineExecute(code, false); break;
                        
                        }
                        m_messageHandler.sendMessage(MessageType.remoteEvaluateResult, result);
                        m_messageHandler.sendMessage(MessageType.error, TerrJava.getLastErrorMessage());
                     }
                     catch (Throwable e)
                     {
                        // A thrown evaluation still produces an error message, so the peer gets a
                        // reply even without a result.
                        setEngineError("exception: " + e);
                        m_messageHandler.sendMessage(MessageType.error, getEngineError());
                     }
                     sendOutput();                       
                     break;

                  // Any other stored type is reported as an error instead of being run.
                  default:
                     setEngineError("unknown run code type: " + m_engineMessageType);
                     m_messageHandler.sendMessage(MessageType.error, getEngineError());
                  }
               }
               
               // Verify that we aren't shutting down, so the shutdown can be done cleanly
               shutdownLock.lock();
               try
               {
                  // If shutdown began during the run, the method returns without runDone; clearing
                  // the flag first lets shutdown's 5-second poll end early.
                  m_codeRunnerRunningCode = false;
                  if (m_shutdownStarted)
                     return;
               }
               finally
               {
                  shutdownLock.unlock();
               }
               
               sendMessage(MessageType.runDone);
               m_messageHandler.setReadSleep(0);
               // Cleared only after runDone, so a failure while sending leaves the request marked
               // ready.
               m_codeReadyToRun = false;
            }            
            try
            {
               if (m_shutdownStarted)
                  return;
               // await releases m_codeLock so runCode can take it. It waits in 10000-microsecond
               // (10 ms) slices and checks for shutdown between them. After a run, the flag set by
               // that run's runCode is still true, so this pass skips waiting and the finally
               // resets it.
               while (!m_lockCondition)
               {
                  if (m_shutdownStarted)
                     return;
                  try
                  {
                     m_codeCondition.await(10000, TimeUnit.MICROSECONDS);
                  }
                  catch (InterruptedException e)
                  {
                  }
               }
            }
            catch (Throwable e)
            {
            }
         } 
         finally
         {
            // Reset on every pass, so the next pass waits for a fresh runCode signal.
            m_lockCondition = false;
            m_codeLock.unlock();
         }
      }
   }
   
   /**
    * Traces are printed only in verbose mode; otherwise the failure is silent.
    */
   static public void printStackTrace(Throwable e)
   {
      if (getVerbose())
      {
         e.printStackTrace();
         System.out.flush();
         System.err.flush();
      }
   }
   
   /**
    * Output is flushed before the trace so engine text precedes it.
    */
   public void sendStackTrace(Throwable e)
   {
      sendOutput();
      printStackTrace(e);
   }
   
   /**
    * Reentrant, so appendOutput can call sendOutput while already holding it; it also guards
    * m_engineError.
    */
   protected static Lock m_bufLock = new ReentrantLock();
   
   /**
    * Engine output collected by LocalOutputHandler until sendOutput empties it.
    */
   protected static StringBuffer m_buf = new StringBuffer();
   
   /**
    * In remote mode the buffer goes to the peer as an output message, otherwise to standard
    * output; after shutdown begins it does nothing.
    */
   public void sendOutput()
   {
      if (m_shutdownStarted)
         return;
      m_bufLock.lock();
      try
      {
         System.out.flush();
         System.err.flush();
         if (m_buf.length() > 0)
         {
            if (isTerrJavaRemote())
               m_messageHandler.sendMessage(MessageType.output, m_buf.toString());
            else
               System.out.print(m_buf.toString());
            m_buf.setLength(0);
         }
      }
      finally
      {
         m_bufLock.unlock();
      }
   }
   
   public void appendOutput(String s)
   {
      if (m_shutdownStarted)
         return;
      m_bufLock.lock();
      try
      {
         m_buf.append(s);
         // Flushes once the buffer passes 100 chars: writes of 60 then 50 give 110 and are sent,
         // while exactly 100 stays buffered.
         if (m_buf.length() > 100)
            sendOutput();
      }
      finally
      {
         m_bufLock.unlock();
      }
   }
   
   public class LocalOutputHandler implements OutputHandler
   {
      public void write(String value, boolean flush)
      {  
         // Exceptions are swallowed so an engine write never fails because of messaging.
         try {appendOutput(value);}catch(Throwable e){}
      }
   }
   
   
   /**
    * Null means no answer has arrived yet; read and written under m_readLineSync.
    */
   String m_readLine = null;
   private Object m_readLineSync = new Object();
   
   private void setReadLine(String value)
   {
      synchronized (m_readLineSync)
      {
         m_readLine = value;
         m_readLineSync.notifyAll();
      }
   }
   
   public class SendMessageInputHandler implements InputHandler
   {
      /**
       * Clears the old answer before sending the request, so neither a stale reply nor one that
       * arrives before the wait is lost. It then waits in 2-second slices and returns an empty
       * string on interrupt, shutdown or any failure.
       */
      public String readLine()
      {
         try
         {
            setReadLine(null);
            m_messageHandler.sendMessage(MessageType.remoteReadLine);
            while (!m_interrupt && !m_shutdownStarted)
            {
               synchronized (m_readLineSync)
               {
                  if (null != m_readLine)
                  {
                     return m_readLine;
                  }
                  try
                  {
                     m_readLineSync.wait(2000);
                  }
                  catch (InterruptedException e)
                  {
                  }
               }
            }
            return "";
         }
         catch(Throwable e)
         {
            return "";
         }
      }
   }
   
   /**
    * Case-sensitive: only the exact value TRUE enables remote mode.
    */
   private static boolean isTerrJavaRemote()
   {
      return "TRUE".equals(System.getProperty("terr.java.remote"));
   }

   public static final String ENGINE_PARAMETERS_TAG = "TERR_ENGINE_PARAMETERS";

   /**
    * Remote mode routes engine input requests to the peer; output is always buffered through
    * appendOutput. The engine must be able to evaluate and call back into Java, or startup fails.
    */
   public void startEngine()
   {
      if (isTerrJavaRemote())
         TerrJava.setInputHandler(new SendMessageInputHandler());
      TerrJava.setOutputHandler(new LocalOutputHandler());
      try
      {
         // Engine parameters, when present, come from the TERR_ENGINE_PARAMETERS environment
         // variable.
         String terrEngineParams = System.getenv(ENGINE_PARAMETERS_TAG);
         if (terrEngineParams == null)
            TerrJava.startEngine();
         else
            TerrJava.startEngine(terrEngineParams);
      }
      catch(Throwable e)
      {
         // Wrapping as IllegalStateException gives callers one failure type for both start errors
         // and a failed test.
         throw new IllegalStateException(e.toString());
      }
      sendOutput();
      if (!testEval())
         throw new IllegalStateException("TERR evaluator not responding");
      sendOutput();
   }

   /**
    * Prints a startup banner, then has the engine call setTestInt with 1234 through .JavaMethod.
    * evaluateInEngine swallows errors, so a failed call leaves m_testInt at 0 and the test returns
    * false.
    */
   public boolean testEval()
   {
      try
      {
         evaluateInEngine("cat('started engine node pid==', Sys.getpid(), ' at ', date(), '\\n', sep='')");
         m_testInt = 0;
         evaluateInEngine("invisible(.JavaMethod('" + getClass().getCanonicalName() + "'" + ",'setTestInt','(I)V',1234L))");
         return m_testInt == 1234;
      }
      catch(Throwable e)
      {
      }
      return false;
   }

   public static int m_testInt = 0;
   public static void setTestInt(int testInt)
   {
      m_testInt = testInt;
   }
   
   /**
    * Guards changes to m_shutdownStarted and the running-code flag, so CodeRunner cannot start a
    * run once shutdown has begun.
    */
   protected static final Lock shutdownLock = new ReentrantLock();
   protected static volatile boolean m_shutdownStarted = false;
   /**
    * Set by the shutdown thread when the engine quit has finished.
    */
   protected static volatile boolean m_shutdownQuitDone = false;


   /**
    * Only the first caller passes the flag check; later calls return at once. Running code is
    * interrupted and given up to 5 seconds, then the engine is quit on its own thread with up to
    * 30 seconds of waiting.
    */
   public static void shutdown()
   {
      try
      {
         // Only run this code once
         shutdownLock.lock();
         try
         {
            if (m_shutdownStarted)
               return;
            m_shutdownStarted = true;
         }
         finally
         {
            shutdownLock.unlock();
         }
         
         
         if (m_engine != null)
         {
            // The wait is 50 polls of 100 ms, so at most 5 seconds before quitting anyway.
            if (m_codeRunnerRunningCode)
            {
               m_interrupt = true;
               try
               {
                  m_engine.interruptEngine();
               }
               catch (Exception e)
               {
                  m_engine.sendStackTrace(e);
               }
               for (int idx = 0; idx < 50; idx += 1)  // Wait up to 5 seconds to terminate properly
               {
                  if (!m_codeRunnerRunningCode)
                     break;
                  try {Thread.sleep(100);} catch(Exception e){}
               }
            }
            // Quitting on a separate thread means a hung quit cannot block this caller past 300
            // polls of 100 ms, or 30 seconds.
            m_engine.startShutdownThread();
            for (int idx = 0; idx < 300; idx += 1)  // Wait up to 30 seconds to terminate properly
            {
               if (m_shutdownQuitDone)
                  break;
               try{Thread.sleep(100);}catch(Exception e){}
            }
            m_engine.sendOutput();
         }
         
      // Log unexpected failures during shutdown.
      }
      catch(Throwable e)
      {
         printStackTrace(e);
      }
   }
   
   protected void startShutdownThread()
   {
      Thread t = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // evaluateInEngine catches everything, and stopEngine exceptions are ignored, so the
            // done flag is still set after a failed quit.
            m_engine.evaluateInEngine("q(save='no')");
            try
            {
               TerrJava.stopEngine();
            }
            catch (Exception e)
            {
            }

            m_shutdownQuitDone = true;
         }
      }, "Shutdown");
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
   }


   /**
    * engineExecute returns an error message, or null or empty on success; errors are echoed to
    * output and recorded, and nothing is rethrown.
    */
   public void evaluateInEngine(String stmt)
   {
      try
      {
         String errMsg = TerrJava.engineExecute(stmt, false);
         if (errMsg != null && !errMsg.isEmpty())
         {
            appendOutput(errMsg + "\n");
            setEngineError(errMsg);
         }
         sendOutput();
      }
      catch (Throwable e)
      {
         setEngineError("exception: " + e);
      }
   }
   
   protected void interruptEngine() throws Exception
   {
      TerrJava.interrupt();
   }

   /**
    * Setting m_interrupt ends a pending readLine wait; the marker text shows the interrupt in the
    * output stream.
    */
   public void onInterrupt()
   {
      m_interrupt = true;
      appendOutput("<<<interrupt>>>");
      try
      {
         interruptEngine();
      }
      catch (Throwable e)
      {
         sendStackTrace(e);
      }
   }
   
   protected void sendMessage(MessageType msgType, int offset, int totalSize, byte[] byteArg) throws IllegalStateException
   {
      if (getVerbose())
         System.out.println("sending message " + getMessageInfo(msgType, offset, totalSize, byteArg));
      m_messageHandler.sendMessage(msgType, offset, totalSize, byteArg);
   }
   
   protected void sendMessage(MessageType msgType) throws IllegalStateException
   {
      sendMessage(msgType, 0, 0, null);
   }
   
   /**
    * For a 512-byte chunk at offset 1024 of 4096 this gives bufferSendChunk[512,1024,4096].
    */
   private String getMessageInfo(MessageType msgType, int offset, int totalSize, byte[] byteArg)
   {
      return msgType.name() + "[" + ((byteArg == null) ? 0 : byteArg.length) + "," + offset + "," + totalSize + "]";
   }
   
   /**
    * Null is stored as an empty string, so getEngineError never returns null.
    */
   public void setEngineError(String engineError)
   {
      m_bufLock.lock();
      if (engineError == null)
         engineError = "";
      try
      {
         m_engineError = engineError;
      }
      finally
      {
         m_bufLock.unlock();
      }
   }
   
   public String getEngineError()
   {
      m_bufLock.lock();
      try
      {
         return (m_engineError == null) ? "" : m_engineError;
      }
      finally
      {
         m_bufLock.unlock();
      }
   }

   /**
    * API methods called from TERR engine:
    */
   public static void startSendingSerializedData()
   {
      // Begins a chunked transfer; sendSerializedData calls follow, each passing one piece to
      // chunkSend.
      m_engine.m_messageHandler.chunkSendStart();
   }
   
   public static void sendSerializedData(byte[] data)
   {
      m_engine.m_messageHandler.chunkSend(data);
   }
   
   public static byte[] receiveSerializedData(int maxDataSize)
   {
      // A negative limit returns null without reading. Otherwise the received data is returned
      // only if it holds 1 to maxDataSize bytes; with a limit of 100, a 150-byte result gives
      // null.
      byte[] result = (maxDataSize < 0) ? null : m_engine.m_messageHandler.chunkReceive();
      if (result == null || result.length < 1 || result.length > maxDataSize)
         return null;
      return result;
   }
   
   /**
    * API method used to debug chunk transfers
    */
   public static void nodePrintTrace()
   {
      // Prints the chunk state only when the TERR_NODE_PRINT_TRACE system property is set.
      if (null != System.getProperty("TERR_NODE_PRINT_TRACE"))
         System.out.println("nodePrintTrace: " + m_engine.m_messageHandler.getChunkStateInfo());
   }
}
