/*
 * Launches the engine in a separate JVM child process and drives it through a LocalParallelServer,
 * offering evaluation, variable transfer and an interactive console. The setters store
 * configuration under m_sync, and startEngine reads it to resolve the Java and TERR homes, build
 * the command line and create the server with handlers that forward to the configured input and
 * output handlers. Each evaluation or variable method holds m_sync, checks that the engine is
 * running, sends one request, then blocks in waitForEngineRemoteResult until the engine leaves
 * RUNNING. startEngine must succeed before any of these calls, and stopEngine asks the server to
 * quit and waits for it.
 */
package com.tibco.terr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class TerrJavaRemote {
  /**
   * When either handler is null, output goes to System.out and input reads as an empty string (see
   * handleOutput and handleInput).
   */
  private TerrJava.OutputHandler m_outputHandler = null;
  private TerrJava.InputHandler m_inputHandler = null;

  private LocalParallelServer m_server = null;

  private String m_javaHome = null; // if empty then the java.home of the JVM we're running on is used
  private String m_javaBits = null; // ignored (replaced by the bits of the JVM we're running on) when m_javaHome is empty
  private String m_javaOptions = null; // these options are added after the default JVM options
  private Map<String,String> m_environmentVariables = null;
  private String m_terrHome = null; // if empty then the terr.home property or the TERR_HOME environment variable is used
  private String m_terrEngineParameters = null;
  private int[] m_affinity = null; // processor indices, only used on Windows
  /**
   * Guards the configuration fields and every engine request, so only one request is outstanding
   * at a time.
   */
  private Object m_sync = new Object();
  /**
   * Collects output written while the server is being created, so a failed start can report it;
   * m_saveStartupOutput is cleared once creation returns.
   */
  private StringBuffer m_startupOutput = new StringBuffer();
  private boolean m_saveStartupOutput = true;

  public void setJavaHome(String javaHome) {
    synchronized (m_sync) {
      m_javaHome = javaHome;
    }
  }

  public void setJavaBits(String javaBits) {
    synchronized (m_sync) {
      m_javaBits = javaBits;
    }
  }

  public void setJavaOptions(String javaOptions) {
    synchronized (m_sync) {
      m_javaOptions = javaOptions;
    }
  }

  public void setEnvironmentVariables(Map<String,String> environmentVariables) {
    synchronized (m_sync) {
      // The map is copied, so later changes by the caller do not alter the environment used at the
      // next start.
      m_environmentVariables = (null == environmentVariables) ? null : new HashMap<String,String>(environmentVariables);
    }
  }

  public void setTerrHome(String terrHome) {
    synchronized (m_sync) {
      m_terrHome = terrHome;
    }
  }

  public void setAffinity(int[] affinity) {
    synchronized (m_sync) {
      // The array is stored as given and read again at startEngine.
      m_affinity = affinity;
    }
  }

  public void setOutputHandler(TerrJava.OutputHandler outputHandler) {
    synchronized (m_sync) {
      m_outputHandler = outputHandler;
    }
  }

  public void setInputHandler(TerrJava.InputHandler inputHandler) {
    synchronized (m_sync) {
      m_inputHandler = inputHandler;
    }
  }

  public void setEngineParameters(String parameters) { // must be called before you startEngine()
    m_terrEngineParameters = parameters;
  }
  
  /**
   * True for both null and "", so unset and blank settings are treated alike.
   */
  private boolean emptyString(String s){
	  if(null == s || "".equals(s)) return true;
	  else return false;
    }
  
  /**
   * Sets one bit per processor index, skipping negatives, indices at or above the processor count
   * and indices of 64 or more, then returns the mask in hex; e.g. {0,2,5} with 8 processors gives
   * 1+4+32=37, returned as "25", while an empty or all-invalid array gives "0".
   */
  private String getAffinityMask(int[] affinity,int maxProcessorCount) {
	    BigInteger affinityMask = BigInteger.ZERO;
	    for(int i = 0; i < affinity.length; ++i) {
	      if(affinity[i] >= 0 && affinity[i] < maxProcessorCount && affinity[i] < 64) {
	        BigInteger affinityBit = BigInteger.ONE.shiftLeft(affinity[i]);
	        affinityMask = affinityMask.or(affinityBit);
	      }
	    }
	    return affinityMask.toString(16);
	  }

  public void startEngine() throws Exception {
    synchronized(m_sync) {
    	
      // Prevents a second server from replacing m_server while the first engine is still READY or
      // RUNNING.
      if(isEngineRunning()) throw new Exception("can't start engine: already started");

      String javaHome = m_javaHome;
      String javaBits = m_javaBits;
      // Without an explicit Java home, the bit width always comes from the current JVM, so
      // m_javaBits is not used.
      if(emptyString(javaHome)) {
        javaHome = System.getProperty("java.home",null);
        javaBits = TerrJavaBits.getJavaBitString(); // default to bits of the JVM we're running on
      }
      if(emptyString(javaHome)) throw new Exception("Java home not set");
      
      String terrHome = m_terrHome;
      // Lookup order is the setter value, then the terr.home system property, then the TERR_HOME
      // environment variable.
      if(emptyString(terrHome)) terrHome = System.getProperty("terr.home",null);
      if(emptyString(terrHome)) terrHome = System.getenv("TERR_HOME");
      if(emptyString(terrHome)) throw new Exception("TERR home not set");
      
      String javaCommandLine = javaHome + "/bin/java" + (isWindows() ? ".exe" : "");
      // Both paths are checked up front so a bad home fails with a clear message instead of a
      // failed launch.
      if(!new File(javaCommandLine).isFile()) throw new Exception("can't find Java application: " + javaCommandLine);
      String terrJavaJarPath = terrHome + "/library/terrJava/java/terrJava.jar";
      if(!new File(terrJavaJarPath).isFile()) throw new Exception("can't find TERR Java code: " + terrJavaJarPath);
      // Default JVM options come first and m_javaOptions is appended after them; the child runs
      // LocalParallelEngine from terrJava.jar.
      javaCommandLine = quoteCmdPath(javaCommandLine)
                      + " -Djava.awt.headless=true -Xss1280k -Xmx400m"
                      + ((null == m_javaOptions) ? "" : (" " + m_javaOptions))
                      + " -Dterr.java.remote=TRUE"
                      + " -classpath " + quoteCmdPath(terrJavaJarPath) 
                      + " com.tibco.terr.LocalParallelEngine";
      
      // Only on Windows with an affinity set is the command wrapped in a cmd.exe start with the
      // hex mask; a mask of "0" (no usable index) leaves the command unwrapped.
      if(isWindows() && (null != m_affinity)) {
          int maxProcessors = Runtime.getRuntime().availableProcessors();
          String affinityMask = getAffinityMask(m_affinity,maxProcessors);
          if(!"0".equals(affinityMask)) {
            javaCommandLine = "cmd.exe /C start /B /I /affinity " + affinityMask + " ${QUOTE_HERE}cmdWinName${QUOTE_HERE}" + " " + javaCommandLine;
          }
        }     
      
      // The adapters call handleInput and handleOutput at call time, so handlers set later through
      // the setters still take effect.
      TerrJava.InputHandler inputHandler = new TerrJava.InputHandler() {
        public String readLine() {
          return handleInput();
        }
      };
      
      TerrJava.OutputHandler outputHandler = new TerrJava.OutputHandler() {
        public void write(String s,boolean finished) {
        	
        	if(m_saveStartupOutput) m_startupOutput.append(s);
        	
          handleOutput(s, finished);
        }
      };
      
      // The buffer is cleared and capturing re-enabled before each start, so an error message only
      // shows this attempt's output.
      m_startupOutput.setLength(0);
      m_saveStartupOutput = true;

      // Off Windows this stays true; on Windows only a javaBits of "32" makes it false, and any
      // other value, including null, counts as 64-bit.
      boolean is64Bit = true;
      if(isWindows()){
          if("64".equals(javaBits)) {
            is64Bit = true;
          } else if("32".equals(javaBits)) {
            is64Bit = false;
          } else is64Bit = true;
      }
      
      m_server = LocalParallelServer.createLocalParallelServer(javaCommandLine, javaHome, is64Bit, m_environmentVariables, terrHome, m_terrEngineParameters, inputHandler, outputHandler, false);
      
      // Capturing stops here, so output from later evaluations is not buffered.
      m_saveStartupOutput = false;

      // If the new server is neither READY nor RUNNING, the error combines the engine's last error
      // and any captured startup output.
      if(!isEngineRunning()) {
        String errMsg = "engine process crashed.";
        String terrErrMsg = getLastErrorMessage();
        if(terrErrMsg.length() > 0) errMsg = errMsg + "\nengine error: " + terrErrMsg;
        if(m_startupOutput.length() > 0) errMsg = errMsg + "\nengine startup output:\n" + m_startupOutput.toString();

        throw new Exception(errMsg);
      }
    }
  }
  
  private boolean isWindows(){ return (System.getProperty("os.name","").toLowerCase().contains("windows")); }

  /**
   * Escapes backslashes and double quotes, then wraps the path in quotes, adding the server's
   * quote marker inside them on Windows; e.g. off Windows a\b becomes "a\\b" with the surrounding
   * quotes.
   */
  private String quoteCmdPath(String s) {
	    String quote = isWindows() ? LocalParallelServer.INSERT_QUOTE_HERE : "";
	    return "\"" + quote + s.replace("\\","\\\\").replace("\"","\\\"") + quote + "\"";
      }

  public String evaluateToString(String commands) throws Exception {
    synchronized(m_sync) {
      checkEngineRunning();
      m_server.remoteEvaluateToString(commands);
      return waitForEngineRemoteResult();
    }
  }
  
  private void checkEngineRunning() throws Exception {
    if(!isEngineRunning()) throw new Exception("engine not running");
  }

  private String waitForEngineRemoteResult() throws Exception {
    // assumes synchronized(m_sync) locked
    while(m_server.getEngineState() == LocalParallelServer.EngineState.RUNNING) {
      LocalParallelServer.waitForStateChange();
    }
    switch(m_server.getEngineState()) {
      case READY:   return m_server.getEngineRemoteResult();
      default:      throw new IllegalStateException("remote process crashed");
    }
  }

  public String evaluateInteractive(String commands) throws Exception {
    synchronized(m_sync) {
      checkEngineRunning();
      m_server.remoteEvaluateInteractive(commands);
      return waitForEngineRemoteResult();
    }
  }
  
  /**
   * evalResults is passed through unchanged to the server.
   */
  public String engineExecute(String commands, boolean evalResults) throws Exception {
    synchronized(m_sync) {
      checkEngineRunning();
      m_server.remoteEngineExecute(commands,evalResults);
      return waitForEngineRemoteResult();
    }
  }

  public void setVariable(String varName, TerrData value) throws Exception {
    synchronized(m_sync) {
        checkEngineRunning();
    	  //Sending Serialized (terrData) data to remote
    	TerrList spec = new TerrList (new String[] {"type", "varName", "value"},new TerrData[] {new TerrString("setVariable"), new TerrString(varName), value});
   	  
    	// Order matters: the server is put into sending mode and the engine task that reads the
    	// spec in 8192-byte blocks is started before any data is written.
    	m_server.startSendingSerializedData();  	  	
    	m_server.runCode("parallel:::nodeReadSerializedSpecRunTask(blockSize=8192)");      
      
    	OutputStream oWriter = m_server.createSerializedDataWriter(8192);

        try{
        	TerrData.writeToTerrFormat(spec, oWriter);
        } finally {
        	// Closing in finally ends the data stream even when serialization throws.
        	oWriter.close();
        }
        
      // Waiting here leaves the engine READY before the lock is released.
      waitForEngineRemoteResult();
    }
  }

  public TerrData getVariable(String varName) throws Exception {
    synchronized(m_sync) {
      checkEngineRunning();

      StringBuffer sb = new StringBuffer();
      sb.append("parallel:::nodeSendSerializedResult(blockSize=");
      sb.append(8192);
      sb.append(", globalVarName=\"");
      int numchars = varName.length();
      for(int seekChar = 0; seekChar < numchars;) {
        // codePointAt with Character.charCount steps over surrogate pairs as a single character.
        int c = varName.codePointAt(seekChar);
        seekChar += Character.charCount(c);
        if((c != '\\') && (c != '\"')) {
          if((c >= ' ') && (c <= 126)) { sb.append((char)c); continue; }
          else {
            if(c <= 0xFFFF) {
              sb.append("\\u");
              String chex = Integer.toHexString(c);
              for(int i = 4-chex.length(); i > 0; --i) sb.append("0");
              sb.append(chex);
              continue;
            }
            if(c <= 0x10FFFF) {
              sb.append("\\U{");
              sb.append(Integer.toHexString(c));
              sb.append("}");
              continue;
            }
            sb.append('?'); continue;
          }
        }
        sb.append('\\');
        sb.append((char)c);
      }
      sb.append("\")");
      
      // Receiving mode is set before the code runs, so the engine's serialized result can be read
      // as it arrives.
      m_server.startReceivingSerializedData();
      m_server.runCode(sb.toString());      

      try {
    	  return TerrData.readFromTerrFormat(m_server.createSerializedDataReader(8192));
      } finally {
        // The wait runs even if reading fails, so the method does not return while the engine is
        // still RUNNING.
        waitForEngineRemoteResult();
      }
    }
  }

  // defaultValue is ignored
  public TerrData getVariable(String varName, TerrData defaultValue) throws Exception {
    return getVariable(varName);
  }

  /**
   * Returns "" when there is no server or no error, never null.
   */
  public String getLastErrorMessage() {
    synchronized(m_sync) {
      if(null == m_server) return "";
      String errMsg = m_server.getEngineError();
      return (errMsg == null) ? "" : errMsg;
    }
  }

  private void handleOutput(String output) {
    handleOutput(output,false);
  }
  private void handleOutput(String output,boolean finished) {
    if(null != m_outputHandler) m_outputHandler.write(output,finished);
    else System.out.print(output);
  }

  private String handleInput() {
    if(null != m_inputHandler) return m_inputHandler.readLine();
    return "";
  }

  /**
   * Each prompt depends on the last result: IncompleteString uses the continueString option,
   * IncompleteExpression uses continue, and anything else uses prompt and clears the buffer, so
   * lines accumulate with newlines until an expression is complete.
   */
  public void runConsoleLoop() throws Exception {
    String lastEvaluateResult = "";
    String nextPrompt = "";
    StringBuffer codeBuffer = new StringBuffer();
    while(true) {
      if(lastEvaluateResult.equals("IncompleteString")) {
        nextPrompt = evaluateToString("getOption('continueString')");
      } else if(lastEvaluateResult.equals("IncompleteExpression")) {
        nextPrompt = evaluateToString("getOption('continue')");
      } else {
        nextPrompt = evaluateToString("getOption('prompt')");
        codeBuffer.setLength(0);
      }
      // The prompt is written with finished set to true.
      handleOutput(nextPrompt,true);
      String nextLine = handleInput();
      // A null line is the end of input, which ends the loop.
      if(nextLine == null) break;
      // Empty lines are skipped unless a string literal is still open, where they belong to the
      // string.
      if(nextLine.isEmpty() && !lastEvaluateResult.equals("IncompleteString")) continue;
      if(codeBuffer.length() > 0) codeBuffer.append("\n");
      codeBuffer.append(nextLine);

      lastEvaluateResult = evaluateInteractive(codeBuffer.toString());
      if(lastEvaluateResult.equals("Quit"))  break;
      // After an evaluation or parser error, the engine's last error message is printed if there
      // is one.
      if(lastEvaluateResult.equals("EvaluationError") || lastEvaluateResult.equals("ParserError")) {
        String errors = getLastErrorMessage();
        if(!errors.isEmpty()) {
          handleOutput(errors + "\n");
        }
      }
    }
  }

  /**
   * Runs a console on stdin and stdout; each command-line argument becomes one line of the engine
   * parameters, and any failure is printed as a stack trace.
   */
  public static void main(String[] args) {
    try {
      TerrJavaRemote terr = new TerrJavaRemote();
      terr.setOutputHandler(new TerrJava.OutputHandler() {
        public void write(String s,boolean finished) {
          System.out.print(s);
        }
      });
      terr.setInputHandler(new TerrJava.InputHandler() {
        // One reader for the whole session, so lines it has read ahead are not lost.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        public String readLine() {
          try {
            return in.readLine();
          } catch(Exception e) {
            // A read error returns "", which the console loop treats as an empty line rather than
            // end of input.
            return "";
          }
        }
      });
      StringBuffer engineParameters = new StringBuffer();
      for(String s : args) engineParameters.append(s).append("\n");
      terr.setEngineParameters(engineParameters.toString());
      System.out.println("**** starting engine ****");
      terr.startEngine();
      System.out.println("**** engine started ****");
      System.out.println("**** starting console loop ****");
      terr.runConsoleLoop();
      System.out.println("**** finished console loop ****");
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Does nothing when no engine is running; otherwise sends quit and blocks until the state is
   * neither READY nor RUNNING.
   */
  public void stopEngine() throws Exception {
    synchronized(m_sync) {
      if(isEngineRunning()) { 
        m_server.quit();
        while(isEngineRunning()) LocalParallelServer.waitForStateChange();
      }
    }
  }

 
  public boolean isEngineRunning() throws Exception {
    synchronized(m_sync) {
        if(m_server == null) return false;
        LocalParallelServer.EngineState state = m_server.getEngineState();
        // Only READY and RUNNING count as running; with no server yet it is false.
        return (state == LocalParallelServer.EngineState.READY) || (state == LocalParallelServer.EngineState.RUNNING);
      }
    }
  
  // can be called from another thread (won't synchronize or check results)
  public void interrupt() throws Exception {
	  // Reads the field once so the null check and the call use the same reference without taking
	  // the lock.
	  LocalParallelServer server = m_server;
	  if(server != null) server.interrupt();
  }

  /**
   * Round trip: starts an engine with the given homes, deserializes rMethod into the variable X,
   * runs each statement interactively with results ignored, and returns X serialized again; the
   * engine is stopped even when a step throws.
   */
  public static byte[] testTerrJavaRemote(String terrJavaHome,String terrJavaBits,String terrHome,byte[] rMethod,String[] statements) throws Exception {
    TerrJavaRemote terr = new TerrJavaRemote();
    terr.setJavaHome(terrJavaHome);
    terr.setJavaBits(terrJavaBits);
    terr.setTerrHome(terrHome);

    try {
      terr.startEngine();
      terr.setVariable("X",TerrData.readFromTerrFormat(rMethod));
      if(null != statements) {
        for(String s : statements) {
          terr.evaluateInteractive(s);
        }
      }
      return TerrData.writeToTerrFormat(terr.getVariable("X"));
    } finally {
      terr.stopEngine();
    }
  }
}
