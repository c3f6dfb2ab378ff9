package com.tibco.terr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Engine calls below synchronize on m_sync, so one thread at a time talks to the engine. Nested
 * calls such as getVariable into engineExecute re-enter the same monitor, which Java allows.
 */
public class TerrJava {
  private static Object m_sync = new Object();

  /////////////////////////////// run console loop /////////////////////////////

  /**
   * Interface implemented by users to receive output from the TERR engine.
   */
  public interface OutputHandler {
    /**
     *
     * @param s  String to write.
     * @param isStar  True if it's a prompt, false if it's normal output.
     */
    void write(String s, boolean isStar);
  }
  /**
   * One handler is shared by the whole process, and the last one set wins. While it is null,
   * output goes to System.out.
   */
  private static OutputHandler g_outputHandler = null;

  /**
   * Tells the TerrJava class which OutputHandler to send output to.
   *
   * @param outputHandler An OutputHandler implementation to send output to.
   */
  public static void startPollOutput(OutputHandler outputHandler) {
    // Does the same as setOutputHandler.
    setOutputHandler(outputHandler);
  }

  /**
   * Tells the TerrJava class which OutputHandler to send output to.
   *
   * @param outputHandler An OutputHandler implementation to send output to.
   */
  public static void setOutputHandler(OutputHandler outputHandler) {
    g_outputHandler = outputHandler;
  }

  /**
   * Interface implemented by users to provide input to the TERR engine.
   */
  public interface InputHandler {
    /**
     *
     * @return The next line of input to be processed by the TERR engine.
     */
    String readLine();
  }
  /**
   * While this is null, handleInput returns "", and the console loop reads that as an empty line.
   */
  private static InputHandler g_inputHandler = null;

  /**
   * Tells the TerrJava class which InputHandler to take input from.
   *
   * @param inputHandler An InputHandler implementation to take input from.
   */
  public static void setInputHandler(InputHandler inputHandler) {
    g_inputHandler = inputHandler;
  }

  /**
   * Searches for a directory containing the given target file, searching in
   * the given base directory. The directory to find may not be the same as the
   * given subDir in particular if there are multiple levels of subdirs.
   *
   * @param target File name to find.
   * @param baseDir Directory to search.
   * @param subDir Normal subdir to search. Ignored if null or empty.
   * @param includeForced If true then also try the base directory itself.
   * @param searchRecursive If true then also search the immediate subdirs of the base directory.
   * @return the directory containing the target file, or null if not found.
   */
  private static String findDirContainingTarget(String target, String baseDir, String subDir, boolean includeForced, boolean searchRecursive)
  {
    // Search order is baseDir/subDir, then baseDir itself, then each immediate child of baseDir.
    // The first hit wins, and the returned path always ends in "/".
    if (subDir != null && !subDir.equals("")) {
      String pathWithSubdir = baseDir + "/" + subDir + "/";
      File library = new File(pathWithSubdir + target);
      if (library.isFile()) return pathWithSubdir;
    }
    if (includeForced) {
      String pathWithoutSubdir = baseDir + "/";
      File library = new File(pathWithoutSubdir + target);
      if (library.isFile()) return pathWithoutSubdir;
    }
    if (searchRecursive && new File(baseDir).isDirectory()) {
      // Try lower-level subdirs.
      String[] childList = new File(baseDir).list();
      for (String child : childList) {
        // Children are tried with includeForced and searchRecursive both false, so the search goes
        // at most one level below baseDir.
        String attempt = findDirContainingTarget(target, baseDir, child, false, false);
        if (attempt != null) return attempt;
      }
    }
    return null;
  }

  /**
   * Finds the directory containing the engine library in the TERR
   * directory structure.
   *
   * @param TERR_HOME Path to root of TERR installation.
   * @param engineFile File name of engine library to be located.
   * @param isWindows  True if running on Windows.
   * @param is64BitJava True to use 64 bit directory, false to use 32 bit directory.
   * @return directory containing engine library
   */
  private static String findEngineLibDir(String TERR_HOME, String engineFile, boolean isWindows, boolean is64BitJava)
  {
    String enginePath;
    if (isWindows) {
      // On Windows, bin/x64 or bin/i386 is tried first, then bin itself.
      enginePath = findDirContainingTarget(engineFile, TERR_HOME + "/bin", is64BitJava ? "x64" : "i386", true, false);
      if (enginePath != null) return enginePath;
      // Windows developer builds:  have all DLLs in one folder
      enginePath = findDirContainingTarget(engineFile, TERR_HOME + "/builtBinaries/Debug", null, true, false);
      if (enginePath != null) return enginePath;
    } else {
      // On non-Windows systems, any subdir of TERR_HOME/lib will be tried.
      enginePath = findDirContainingTarget(engineFile, TERR_HOME + "/lib", null, true, true);
      if (enginePath != null) return enginePath;
    }
    return null;
  }

  /**
   * Flag that will be set to true once the native libraries
   * have been loaded successfully.
   */
  private static boolean g_loadedDLLs = false;

  /**
   * Searches for the engine and TERR java support library, and uses
   * the java `System.load()` method to load them into the current process.
   *
   * This method is invoked by the public methods of this class before
   * calling into the native libraries. The flag is only set after a
   * successful load, so a failed load is attempted again on the next call.
   */
  private static synchronized void loadTerrJavaDLLs() throws Exception {
    if (g_loadedDLLs) return;
    // The test is on the lower-cased os.name, and "windows" is checked before "mac".
    boolean isWindows = System.getProperty("os.name","unknown").toLowerCase().indexOf("windows")>=0;
    boolean isMac = System.getProperty("os.name","unknown").toLowerCase().indexOf("mac")>=0;
    boolean is64BitJava = TerrJavaBits.is64BitJava();
    String libraryExt = isWindows ? "dll" : "so";
    String TERR_HOME = System.getenv("TERR_HOME");
    // An unset or empty TERR_HOME fails before any file is searched for.
    if (TERR_HOME == null || TERR_HOME.isEmpty())
      throw (new Exception("TERR_HOME not set"));
    String engineFullPath = null;

    String engineFile;
    {
      if (isWindows) {
        engineFile = "engine.dll";
      } else if (isMac) {
        engineFile = "libengine.dylib";
      } else {
        engineFile = "libengine.so";
      }
      String enginePath = findEngineLibDir(TERR_HOME, engineFile, isWindows, is64BitJava);
      if (enginePath != null) {
        engineFullPath = enginePath + "/" + engineFile;
      }
    }

    if (engineFullPath == null) {
      throw (new Exception("can't find engine library file: "+engineFile));
    }

    String terrJavaFullPath = null;
    String terrJavaFile = "terrJava." + libraryExt;
    {
      String architectureDir = "";
      // Outside Windows this stays "", so only libs itself is searched for the support library.
      if (isWindows) architectureDir = is64BitJava ? "x64" : "i386";
      String terrJavaPath = findDirContainingTarget(terrJavaFile, TERR_HOME + "/library/terrJava/libs", architectureDir, true, false);
      if (terrJavaPath != null) {
        terrJavaFullPath = terrJavaPath + "/" + terrJavaFile;
      }
    }

    if (terrJavaFullPath != null) {
      // The engine is loaded before the support library. Keep this order so the engine is already
      // in the process when the support library loads.
      String[] libraries = new String[] {engineFullPath, terrJavaFullPath};
      for (String library : libraries) {
        System.load(library);
      }    
    } else {
      throw (new Exception("can't find "+terrJavaFile));
    }

    // This is set only after both loads succeed, so a failure leaves it false and the next call
    // searches again.
    g_loadedDLLs = true;
  }

  ///////////// start of engine api //////////////////////////////////

  /**
   * Start a TERR engine instance.
   */
  public static void startEngine() throws Exception {
    startEngine("");
  }

  /**
   * Start a TERR engine instance.
   *
   * @param parameters command-line options for R
   */
  public static void startEngine(String parameters) throws Exception {
    loadTerrJavaDLLs();
    // The native side reports success as the exact string "Success". Anything else is an error
    // code.
    String rc = nativeCreateEngineConnection(parameters);
    if (!"Success".equals(rc)) {
      String rcm = "error creating TERR engine ("+rc+")";
      String lastErrorMessage = nativeGetLastErrorMessage();
      if (!"".equals(lastErrorMessage)) {
        rcm = rcm + ": " + lastErrorMessage;
      }
      // The error goes to the output handler and is also thrown, so console users see it even if
      // the exception is swallowed.
      handleOutput(rcm);
      throw (new Exception(rcm));
    }
    // Once connected, the engine loads the terrJava package and starts its Java side. Any
    // non-empty text returned from that is treated as an error.
    String startCommand = "{library('terrJava');.JavaStart()}";
    String ret = engineExecute(startCommand, false);
    if (ret != null && !ret.isEmpty()) {
      throw (new Exception(ret));
    }
  }

  /**
   * Stop a TERR engine instance.
   */
  public static void stopEngine() throws Exception {
    loadTerrJavaDLLs();
    String rc = nativeDestroyEngineConnection();
    if (!"Success".equals(rc)) {
      String rcm = "error stopping TERR engine ("+rc+")";
      throw (new Exception(rcm));
    }
  }

  /**
   * Check for a running TERR engine instance.
   *
   * @return true if an engine connection is active
   */
  public static boolean isEngineRunning() throws Exception {
    loadTerrJavaDLLs();
    // Returns false when the libraries are loaded but no engine connection exists.
    return (g_loadedDLLs && nativeHasEngineConnection());
  }

  /**
   * Loop reading input from the input handler until the user quits or the input ends.
   */
  public static void runConsoleLoop() throws Exception {
    String evalStatus = "";
    String command = "";
    StringBuffer lines = new StringBuffer();
    // The prompt depends on the status of the previous evaluation. Text is gathered in lines and
    // cleared only after a complete evaluation, so a multi-line expression is evaluated as one
    // string.
    while (true) {
      String prompt = "";
      if (evalStatus.equals("IncompleteString")) {
        prompt = evaluateToString("getOption('continueString')");
      } else if (evalStatus.equals("IncompleteExpression")) {
        prompt = evaluateToString("getOption('continue')");
      } else {
        prompt = evaluateToString("getOption('prompt')");
        lines.setLength(0); // reset stringbuffer.
      }
      handleOutput(prompt, true);
      command = handleInput();
      // A null line is the end of input, which ends the loop.
      if (command == null) {
        break;
      }
      // Empty lines are skipped, except inside an unfinished string literal, where an empty line
      // belongs to the string.
      if (command.isEmpty() && !evalStatus.equals("IncompleteString")) {
        continue;
      }
      // Lines are joined with "\n". For example, "f(" then "1)" is evaluated as "f(\n1)".
      if (lines.length() > 0) {
        lines.append("\n");
      }
      lines.append(command);
      evalStatus = TerrJava.evaluateInteractive(lines.toString());
      // "Quit" is the only status that ends the loop. Error statuses print the last engine message
      // and keep looping.
      if (evalStatus.equals("Quit")) {
        evalStatus = "Success";
        break;
      } else if (evalStatus.equals("EvaluationError") || evalStatus.equals("ParserError")) {
        String msg = TerrJava.getLastErrorMessage();
        if (!msg.isEmpty()) {
          handleOutput(msg+"\n");
        }
      }
    }
  }

  /**
   * For test purposes. Calls startEngine and runConsoleLoop.
   * Prints output, reads input from System.in, passes arguments to engine startup.
   *
   * @param args Command line arguments to pass to engine startup.
   */
  public static void main(String [] args) {
    try {
      setOutputHandler(new TerrJava.OutputHandler() { public void write(String s, boolean isStar) { System.out.print(s);}});
      setInputHandler(new TerrJava.InputHandler() {
        // One reader for the whole session, so lines it has read ahead are not lost.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        public String readLine() {
          try { return in.readLine(); } catch (Exception e) { }
          return "";
        }
      });
  
      // Each argument is followed by a newline. For example, {"a","b"} becomes "a\nb\n".
      StringBuffer engineOptions = new StringBuffer();
      for (String option: args) {
        engineOptions.append(option);
        engineOptions.append("\n");
      }
      System.out.println("**** starting engine ****");
      TerrJava.startEngine(engineOptions.toString());
      System.out.println("**** engine started ****");
      System.out.println("**** starting console loop ****");
      TerrJava.runConsoleLoop();
      System.out.println("**** finished console loop ****");
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private static void handleOutput(String str) { handleOutput(str, false); }

  private static void handleOutput(String str, boolean isStar) {
    if (g_outputHandler != null) {
      g_outputHandler.write(str, isStar);
    } else {
      System.out.print(str);
    }
  }

  private static String handleInput() {
    // With no input handler, an empty string is returned.
    String ret = "";
    if (g_inputHandler != null) {
      ret = g_inputHandler.readLine();
    }
    return ret;
  }

  /**
   * Get a Java String representing the default TERR parameters.
   *
   * @return a Java String representing the default TERR parameters
   */
  public static String getDefaultParameters() throws Exception {
    loadTerrJavaDLLs();
    return nativeGetDefaultParameters();
  }

  /**
   * Get a Java String representing the current running TERR parameters.
   *
   * @return a Java String representing the current running TERR parameters
   */
  public static String getCurrentParameters() throws Exception {
    loadTerrJavaDLLs();
    return nativeGetCurrentParameters();
  }

  /**
   * Evaluates an R statement without catching errors.
   *
   * @param command a String representing an R statement
   *
   * @return an error string from the engine if there was an error otherwise null or empty
   */
  public static String engineExecute(String command, boolean includeReturnValues) throws Exception {
    synchronized (m_sync) {
      loadTerrJavaDLLs();
      return nativeEngineExecute(command, includeReturnValues);
    }
  }

  /**
   * Retrieve the last error message from the last evaluate call.
   *
   * @return the last evaluation error message
   */
  public static String getLastErrorMessage() throws Exception {
    synchronized (m_sync) {
      loadTerrJavaDLLs();
      return nativeGetLastErrorMessage();
    }
  }

  /**
   * Evaluates a string as interactive input in R.
   *
   * @param command a String representing R interactive input
   *
   * @return either "IncompleteString", "IncompleteExpression", "Success", "Quit", "EvaluationError" or "ParserError"
   */
  public static String evaluateInteractive(String command) throws Exception {
    synchronized (m_sync) {
      loadTerrJavaDLLs();
      return nativeEvaluateInteractive(command);
    }
  }

  /**
   * Evaluate an R expression and return the result as a String
   *
   * @param command the R expression
   *
   * @return the result converted to a string
   */
  public static String evaluateToString(String command) throws Exception {
    synchronized (m_sync) {
      loadTerrJavaDLLs();
      return nativeEvaluateToString(command);
    }
  }

  public static void interrupt() throws Exception {
    // This does not take m_sync, so it can run while another thread is inside a synchronized
    // engine call. It does not load the native libraries, so they must already be loaded.
    nativeInterrupt();
  }

  // returns x^y
  public static double testPow(double x, double y) {
    return Math.pow(x, y);
  }

  //////////////////// start of class loader, reflection, and java callback methods ///////////////////

  private static ClassLoader m_extensionClassLoader = null;

  private static ClassLoader getExtensionClassLoader()
  {
    return m_extensionClassLoader;
  }

  /**
   * Adds java class path entries to the class loader to be used by user defined
   * classes (and objects, etc.)
   *
   * @param classPath Array of Strings containing java classpath to append to base class loader.
   * May also be a single element.
   */
  public static void attachClassPath(String [] classPath) throws Exception {
    // Convert null to empty array.
    if (classPath == null) {
      // A null path list still creates a loader layer, with no URLs in it.
      classPath = new String[0];
    }
    URL [] classPathUrl = new URL [classPath.length];
    for (int i=0; i<classPath.length; i++) {
        classPathUrl[i] = new File(classPath[i]).toURI().toURL();
    }
    attachClassPath(classPathUrl);
  }

  /**
   * Add extension locations to the class path.
   *
   * @param classPathUrl the URLs indicating locations of classes, JARs,...
   */
  public static void attachClassPath(URL [] classPathUrl) throws Exception {
    // Never require existence of class loader: if it doesn't exist we'll make one.
    if (m_extensionClassLoader == null) {
      // First time
      m_extensionClassLoader = new URLClassLoader(classPathUrl, ClassLoader.getSystemClassLoader());
    } else {
      m_extensionClassLoader = new URLClassLoader(classPathUrl, m_extensionClassLoader);
    }
  }

  /**
   * Look up a class object based on a class name.
   *
   * Classes from locations added with {@link #attachClassPath(URL[])} or
   * {@link #attachClassPath(String[])} are found as well.
   *
   * @param name the class name to look up
   */
  public static Class<?> getClassForName(String name) throws ClassNotFoundException {
    // Fail if name is null or empty.
    if (null==name || name.equals("")) {
      throw new ClassNotFoundException("null class name");
    }
    // Convert name if necessary.
    name = name.replace('/', '.');

    // Slightly different logic so we pick up system classes
    // from the loader only if we don't have a user defined one.
    if (null==m_extensionClassLoader) {
      // Classes are initialized when they are loaded, because the second argument is true.
      return Class.forName(name, true, ClassLoader.getSystemClassLoader());
    } else {
      return Class.forName(name, true, m_extensionClassLoader);
    }
  }

  /**
   * Shim for TERR to resolve a variable in the engine and return it to the
   * caller as a TerrData object. The given name will be searched for in the
   * TERR environment and converted to the closest TerrData type match.
   *
   * @param name The name of the variable in the TERR environment.
   * @return A TerrData object based on the given variable.
   */
  public static TerrData getVariable(String name) throws Exception {
    synchronized (m_sync) {
    return getVariable(name, null);
    }
  }

  /**
   * Shim to resolve a variable in the engine and return it to
   * the caller as a TerrData object. The given name will be searched for in
   * the TERR environment and converted to the closest TerrData type match.
   *
   * @param name The name of the variable in the TERR environment.
   * @param variableValue A TerrData object handed to the engine along with the name.
   * @return A TerrData object based on the given variable.
   */
  public static TerrData getVariable(String name, TerrData variableValue) throws Exception {
    synchronized (m_sync) {
      // The name and value reach the engine only through these static fields, so the whole
      // exchange has to stay under m_sync.
      m_variableName = name;
      m_variableValue = variableValue;
      String command = ".Native('transferTerrData')(TRUE)";  // TRUE means get from TERR
      String ret = engineExecute(command, false);
      // Errors are printed to System.out, not to the output handler, and are not thrown.
      if (!ret.equals("")) {
        System.out.println(ret); // error message.
      }
      // If the engine did not replace the field, the value that was passed in is returned
      // unchanged.
      TerrData rv = m_variableValue; // This is filled in by the successful call.
      m_variableName = null; // reset
      m_variableValue = null; // reset
      return rv;
    }
  }

  /**
   * Shim to set a variable in the TERR environment from a supplied
   * TerrData object.
   *
   * @param name The name of the variable in the TERR environment.
   * @param variableValue A TerrData object to be created in the environment.
   */
  public static void setVariable(String name, TerrData variableValue) throws Exception {
    synchronized (m_sync) {
      m_variableName = name;
      m_variableValue = variableValue;
      String command = ".Native('transferTerrData')(FALSE)";  // FALSE means create in TERR
      String ret = engineExecute(command, false);
      if (!ret.equals("")) {
        System.out.println(ret); // error message.
      }
      // The fields are cleared so no reference to the value is kept after the call.
      m_variableName = null; // reset
      m_variableValue = null; // reset
    }
  }

  private static String m_variableName;
  private static TerrData m_variableValue;

  public static long[] getJavaMemory() {
    // Order is free, total, max, all in bytes.
    long[] ret = {
      Runtime.getRuntime().freeMemory(),
      Runtime.getRuntime().totalMemory(),
      Runtime.getRuntime().maxMemory()
    };
    return ret;
  }

  // implements the test method: getSetVariable.
  public static void testGetSetVariable(String from, String to) throws Exception {
    TerrData tmp = getVariable(from);
    setVariable(to, tmp);
  }

  // returns result from either a method call (if m is a Method) or a constructor (if m is a Constructor).
  private static Object terrJavaCall(final Class<?> c, final Object m, Object ths, Object [] objectArray, byte [] types) throws Throwable {
    boolean isMethod = m instanceof Method;
    Method method = isMethod ? (Method)m : null;
    Constructor constructor = isMethod ? null : (Constructor)m;

    // Single values arrive wrapped in one-element arrays; unwrap them.
    if (types != null) {
      for (int i=0; i<types.length; i++) {
        switch (types[i]) {
          case 'C':
            objectArray[i] = new Character(((char []) objectArray[i])[0]);
            break;
          case 's':
            objectArray[i] = ((String []) objectArray[i])[0];
            break;
          case 'B':
            objectArray[i] = new Byte(((byte []) objectArray[i])[0]);
            break;

          case 'D':
            objectArray[i] = new Double(((double []) objectArray[i])[0]);
            break;
          case 'F':
            objectArray[i] = new Float(((float []) objectArray[i])[0]);
            break;
          case 'Z':
            objectArray[i] = new Boolean(((boolean []) objectArray[i])[0]);
            break;
          case 'I':
            objectArray[i] = new Integer(((int []) objectArray[i])[0]);
            break;
          case 'S':
            objectArray[i] = new Short(((short []) objectArray[i])[0]);
            break;
          case 'J':
            objectArray[i] = new Long(((long []) objectArray[i])[0]);
            break;
          default: // no handling required
        }
      }
    }

    // Invoke the object.
    Object object = null;
    try {
      if (isMethod) {
        object = method.invoke(ths, objectArray);
      } else {
        object = constructor.newInstance(objectArray);
      }
    } catch (InvocationTargetException ite) { // unwrap exception.
      // The exception thrown by the invoked code is rethrown itself, not its reflection wrapper.
      Throwable cause = ite.getCause();
      if (cause !=null) {
        throw cause;
      } else {
        throw ite;
      }
    }
    // A null result and a void method both report "V". Otherwise the runtime class is reported, so
    // a boxed int comes back as "java.lang.Integer", not "I".
    if (object == null) {
      m_javaCallReturnTrueClass = "V"; // void
    } else {
      m_javaCallReturnTrueClass = getJavaCallClassName(object.getClass()); // For returning objects what class it is.
    }
    return object;
  }

  // return 'method' signature: input arg types followed by return type.
  // Returns null if no matching method is found.
  private static String [] findMethodSignature(String clsName, String methodName, boolean search_static, boolean found_for_native, String [] signature) throws Exception {
    // Get class.
    Class<?> cls = getClassForName(clsName); // will throw error if null class passed in.

    // Get list of arg Classes.
    Class<?> [] args = new Class<?> [signature.length];
    for (int i=0; i<args.length; i++) {
      args[i] = getClassFromClassNameOrPrimitiveChar(signature[i]);
    }

    // Find the method with the args that are "assignable" and as specific as possible.
    Class<?> [] best = null; // represents the best method found so far.
    Class<?> rc = null;
    // "<init>" selects the public constructors, whose return is reported as void.
    if ("<init>".equals(methodName)) {
      rc = void.class;
      Constructor<?> constructors [] = cls.getConstructors();
      for (Constructor<?> constructor: constructors) {
        Class<?> test [] = constructor.getParameterTypes();
        // Need args to "accept" these.
        if (argClassesAccepts(test, args)) {
          // If a first constructor hasn't been found yet OR
          // This constructor is 'assignable' and 'better' than the best so far.
          if (best == null || argClassesBetter(test, best, found_for_native)) {
            best = test;
          }
        }
      }
    }
    else {
      // Only public methods are searched, including inherited ones. With search_static set,
      // instance methods are skipped.
      Method methods [] = cls.getMethods();
      for (Method method: methods) {
        if (methodName.equals(method.getName()) && (!search_static || Modifier.isStatic(method.getModifiers()))) {
          Class<?> test [] = method.getParameterTypes();
          // Need args to "accept" these.
          if (argClassesAccepts(test, args)) {
            // If a first method hasn't been found yet OR
            // this method is 'assignable' and 'better' than the best so far.
            if (best == null || argClassesBetter(test, best, found_for_native)) {
              best = test;
              rc = method.getReturnType();
            }
          }
        }
      }
    }
    if (best == null) {
      return null;
    }
 
    // Load these signature strings with the return class.
    // Because of specific primitive types, getting the signature strings is awkward.
    String [] ret = new String [best.length +1];
    for (int i=0; i<best.length; i++) {
      ret[i] = getJavaCallClassName(best[i]);
    }
    ret[ret.length-1] = getJavaCallClassName(rc);
    return ret;
  }

  // Return true if test is "better" than best.
  // If found_for_native is true, the first position where the classes differ decides.
  // Otherwise (not native), test is "better" if it is "more specific".
  private static boolean argClassesBetter(Class<?> [] test, Class<?> [] best, boolean found_for_native) {
    // sizes differ.
    if (test == null || best == null || test.length != best.length) {
      return false;
    }

    // Native wants identical classes.
    if (found_for_native) {
      // The first position where the two differ decides. For example, test (String) against best
      // (Object): String cannot accept Object, so test wins. Reversed, test loses.
      for (int i=0; i<test.length; i++) {
        boolean okTest = test[i].isAssignableFrom(best[i]);
        boolean okBest = best[i].isAssignableFrom(test[i]);
        // Found incompatible set.
        if (!okTest) return true;
        if (!okBest) return false;
      }
      // Everything is "identical" so not better.
      return false;
    }
    // JavaCall just wants "more specific".
    else {
      // count cases where arg is assignable from each.
      int okTest = 0;
      int okBest = 0;
      // okBest counts positions where test is the same as best or narrower. For example, test
      // (String,Object) against best (Object,Object) gives okTest=1 and okBest=2, so test wins.
      for (int i=0; i<test.length; i++) {
        if (test[i].isAssignableFrom(best[i])) {
          okTest++;
        }
        if (best[i].isAssignableFrom(test[i])) {
          okBest++;
        }
      }

      // Same counts means neither is more specific.
      // Just pick one based on the class names.
      if (okBest == okTest) {
        // Ties are broken by class name, so the choice does not depend on getMethods order, which
        // is unspecified.
        for (int i=0; i<test.length; i++) {
          int cmp = test[i].getName().compareTo(best[i].getName());
          // test is before best.
          if (cmp < 0) {
            return true;
          }
          // test is after best.
          else if (cmp > 0) {
            return false;
          }
        }
        // Definite tie.
        return false;
      }

      // More is more specific.
      return okBest > okTest;
    }
  }

  // Verify that test array "accepts" values in other array.
  private static boolean argClassesAccepts(Class<?> [] test, Class<?> [] args) {
    // Sizes differ.
    if (test == null || args == null || test.length != args.length) {
      return false;
    }
    // If everything isn't accepted, false.
    for (int i=0; i<test.length; i++) {
      // For primitives, isAssignableFrom is true only for the identical type, so there is no
      // widening. For example, a long parameter does not accept an int argument.
      if (!test[i].isAssignableFrom(args[i])) {
        return false;
      }
    }
    return true;
  }

  // This "gets" or "sets" the given field based on a boolean.
  private static Object terrJavaField(final Class<?> c, final Field field, Object ths, boolean is_get, Object object) throws Throwable {
    // Return value for Get
    Object ret = null;

    // For all field types, just deal with object versions and let the reflection machinery sort it out.
    if (is_get) {
      // For a static field, ths is ignored by reflection. Primitive field values are boxed on get
      // and unboxed on set.
      ret = field.get(ths);
    } else { // assume set or replace
      field.set(ths, object);
    }

    // A set always leaves ret null, so it reports "V".
    if (ret == null) {
      m_javaCallReturnTrueClass = "V"; // void
    } else {
      m_javaCallReturnTrueClass = getJavaCallClassName(ret.getClass()); // For returning objects what class it is.
    }

    return ret;
  }

  private static String findFieldSignature(String clsName, String fieldName, boolean search_static) throws Exception {
    // Get class.
    Class<?> cls = getClassForName(clsName); // will throw error if null class passed in.

    Field field = null;
    try {
      // Only public fields are found, including inherited ones. The method returns null if the
      // field is missing, or if search_static is set and the field is not static.
      field = cls.getField(fieldName);
      if (search_static && !Modifier.isStatic(field.getModifiers())) {
        return null;
      }
    }
    catch (NoSuchFieldException nsfe) {
      return null;
    }

    // Because of specific primitive types, getting the signature string is awkward.
    return getJavaCallClassName(field.getType()); // need descriptor
  }

  // return descriptor for object that is a terrJavaCall return value.
  private static String m_javaCallReturnTrueClass = "V";
  private static String getJavaCallReturnTrueClass() {
    return m_javaCallReturnTrueClass;
  }

  // Get class name taking special primitive aspects into account.
  private static String getJavaCallClassName(Class<?> cls) {
    // Non-primitives keep Class.getName form. For example, int[] gives "[I" and String gives
    // "java.lang.String".
    String ret = cls.getName();
    if (cls.isPrimitive() && ret != null) {
      if (ret.equals("double"))
        return "D";
      else if (ret.equals("int"))
        return "I";
      else if (ret.equals("byte"))
        return "B";
      else if (ret.equals("boolean"))
        return "Z";
      else if (ret.equals("long"))
        return "J";
      else if (ret.equals("short"))
        return "S";
      else if (ret.equals("float"))
        return "F";
      else if (ret.equals("char"))
        return "C";
      else if (ret.equals("void"))
        return "V";
    }
    return ret;
  }

  // This returns a primitive class from a descriptor/classname or throws an exception.
  private static Class<?> getClassFromClassNameOrPrimitiveChar(String clsName) throws Exception {
    // Single-letter descriptors map to primitive types. "V" is not among them and falls through to
    // a class lookup, as does null, which fails there.
    if (clsName != null) {
      if (clsName.equals("D")) {
        return double.class;
      } else if (clsName.equals("I")) {
        return int.class;
      } else if (clsName.equals("B")) {
        return byte.class;
      } else if (clsName.equals("Z")) {
        return boolean.class;
      } else if (clsName.equals("J")) {
        return long.class;
      } else if (clsName.equals("S")) {
        return short.class;
      } else if (clsName.equals("F")) {
        return float.class;
      } else if (clsName.equals("C")) {
        return char.class;
      }
    }
    return getClassForName(clsName);
  }

  // Value handed over for the simplify* conversions; cleared when read.
  private static Object m_simplifyObject = null;

  /**
   * Must be set before each simplify call, because a value can be read only once.
   */
  private static void setSimplifyObject(Object o) { m_simplifyObject = o; }

  private static Object getSimplifyObject() {
    Object ret = m_simplifyObject;
    // The field is cleared on read, so a second read gets null, and the boxed simplify methods
    // then fail while unboxing.
    m_simplifyObject = null;
    return ret;
  }

  // Wrap a single boxed value into a one-element primitive array.
  private static int[] simplifyInteger() { return new int[] { ((Integer)getSimplifyObject()).intValue() }; }
  private static long[] simplifyLong() { return new long[] { ((Long)getSimplifyObject()).longValue() }; }
  private static short[] simplifyShort() { return new short[] { ((Short)getSimplifyObject()).shortValue() }; }
  private static float[] simplifyFloat() { return new float[] { ((Float)getSimplifyObject()).floatValue() }; }
  private static char[] simplifyCharacter() { return new char[] { ((Character)getSimplifyObject()).charValue() }; }
  private static double[] simplifyDouble() { return new double[] { ((Double)getSimplifyObject()).doubleValue() }; }
  private static boolean[] simplifyBoolean() { return new boolean[] { ((Boolean)getSimplifyObject()).booleanValue() }; }
  private static byte[] simplifyByte() { return new byte[] { ((Byte)getSimplifyObject()).byteValue() }; }
  private static String[] simplifyString() { return new String[] { (String)getSimplifyObject() }; }

  // Return an array value as is.
  private static int[] simplifyIntegerArray() { return (int[])getSimplifyObject(); }
  private static long[] simplifyLongArray() { return (long[])getSimplifyObject(); }
  private static short[] simplifyShortArray() { return (short[])getSimplifyObject(); }
  private static float[] simplifyFloatArray() { return (float[])getSimplifyObject(); }
  private static char[] simplifyCharacterArray() { return (char[])getSimplifyObject(); }
  private static double[] simplifyDoubleArray() { return (double[])getSimplifyObject(); }
  private static boolean[] simplifyBooleanArray() { return (boolean[])getSimplifyObject(); }
  private static byte[] simplifyByteArray() { return (byte[])getSimplifyObject(); }
  private static String[] simplifyStringArray() { return (String[])getSimplifyObject(); }
 
  // Test methods for string conversions; negative numbers map to null.
  private static String[] TestJavaMethodOutStringArray(int[] v) {
    // For example, {1,-2} gives {"1",null}.
    if (null == v) { return null; }
    String[] ret = new String[v.length];
    for (int i = 0; i < v.length; i++) {
      ret[i] = v[i] < 0 ? null : Integer.toString(v[i]);
    }
    return ret;
  }

  private static String TestJavaMethodOutString(int v) { return v < 0 ? null : Integer.toString(v); }

  private static int[] TestJavaMethodInStringArray(String[] v) {
    if (null == v) { return null; }
    int[] ret = new int[v.length];
    for (int i = 0; i < v.length; i++) {
      // A null entry becomes -1. Text that is not an integer makes parseInt throw
      // NumberFormatException.
      ret[i] = null == v[i] ? -1 : Integer.parseInt(v[i]);
    }
    return ret;
  }

  private static int TestJavaMethodInString(String v) { return null == v ? -1 : Integer.parseInt(v); }
  
  /**
   * Status strings returned by these are compared to "Success" by the callers.
   */
  private static native String nativeCreateEngineConnection(String parameters);
  private static native String nativeGetDefaultParameters();
  private static native String nativeGetCurrentParameters();
  private static native void nativeInterrupt();
  private static native boolean nativeHasEngineConnection();
  private static native String nativeDestroyEngineConnection();
  private static native String nativeGetLastErrorMessage();
  private static native String nativeEngineExecute(String command, boolean includeReturnValues);
  private static native String nativeEvaluateInteractive(String command);
  private static native String nativeEvaluateToString(String command);
}
