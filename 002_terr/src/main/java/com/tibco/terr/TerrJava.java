package com.tibco.terr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The interface to the Java client on TERR API.
 * 
 *  All functionality of TERR is exposed through this interface.
 */
public class TerrJava
{
    /**
     * Interface that R console output handlers must implement.
     */
    public static interface OutputHandler
    {
        /**
         * Write <code>text</code> to output destination.
         * 
         * @param text the text to write to output
         */
        public abstract void write(String text, boolean newline);
    }

    /**
     * Interface that R console input handlers must implement.
     */
    public static interface InputHandler
    {
        /**
         * Read a single line of input.
         * 
         * @return the line without end-of-line character(s)
         */
        public abstract String readLine();
    }

    /**
     * Start console output by setting the output handler.
     * 
     * @see #setOutputHandler(OutputHandler)
     */
    public static void startPollOutput(OutputHandler outh)
    {
        // This only installs the handler, replacing any earlier one.
        setOutputHandler(outh);
    }

    /**
     * Set the output handler for the R console.
     * 
     * @param h the {@link OutputHandler} to use
     */
    public static void setOutputHandler(OutputHandler h)
    {
        // A null handler makes output fall back to System.out.
        g_outputHandler = h;
    }

    /**
     * Set the input handler for the R console.
     * 
     * @param h the {@link InputHandler} to use
     */
    public static void setInputHandler(InputHandler h)
    {
        // A null handler makes handleInput return an empty string.
        g_inputHandler = h;
    }

    // output and input handlers

    private static OutputHandler g_outputHandler = null;

    private static InputHandler g_inputHandler = null;

    /**
     * Helper method for loadTerrJavaDLLs()
     */
    private static String findDirContainingTarget( String target, String baseDir, String initialSubdirToSearch, boolean lookNestedIfNotFound, boolean searchSubdirs )
    {
        // try using the initialSubdirToSearch parameter
        if (initialSubdirToSearch != null && !initialSubdirToSearch.equals( "" ))
        {
            // The candidate is baseDir/subdir/. A returned directory always ends with '/'.
            String pathToSearch = baseDir + '/' + initialSubdirToSearch + '/';
            String fullPath = pathToSearch + target;
            if (new File( fullPath ).isFile())
            {
                return pathToSearch;
            }
        }

        // try not using the initialSubdirToSearch parameter
        if (lookNestedIfNotFound)
        {
            // Falls back to baseDir itself when the subdirectory did not hold the target, or when
            // no subdirectory was given.
            String pathToSearch = baseDir + '/';
            String fullPath = pathToSearch + target;
            if (new File( fullPath ).isFile())
            {
                return pathToSearch;
            }
        }

        // try each child directory
        if (searchSubdirs && new File( baseDir ).isDirectory())
        {
            // Only direct children are tried, with both flags false, so the search goes one level
            // deep and never falls back to baseDir again.
            String[] childDirs = new File( baseDir ).list();
            for (String childDir : childDirs)
            {
                // The first child that holds the target wins, in the order File.list() returns.
                String pathToSearch = findDirContainingTarget( target, baseDir, childDir, false, false );
                if (pathToSearch != null)
                {
                    return pathToSearch;
                }
            }
        }

        return null;
    }

    /**
     * Helper method for loadTerrJavaDLLs()
     */
    private static String findEngineLibDir( String terrHome, String engineLibName, boolean isWindows, boolean is64 )
    {
        // on Windows, $TERR_HOME/bin/(i386|x64)/engine.dll or $TERR_HOME/bin/engine.dll
        if (isWindows)
        {
            // Windows order: bin/x64 or bin/i386 by JVM bitness, then bin itself, then
            // builtBinaries/Debug.
            String boostDir = findDirContainingTarget( engineLibName, terrHome + "/bin", ( is64 ? "x64" : "i386" ), true, false );
            if (boostDir != null)
            {
                return boostDir;
            }

            // Windows developer builds:  have all DLLs in one folder
            boostDir = findDirContainingTarget( engineLibName, terrHome + "/builtBinaries/Debug", null, true, false );
            if (boostDir != null)
            {
                return boostDir;
            }
        }

        // on Linux, $TERR_HOME/lib or one of its subdirectories
        else
        {
            // Other systems: lib first, then each direct child of lib.
            String boostDir = findDirContainingTarget( engineLibName, terrHome + "/lib", null, true, true );
            if (boostDir != null)
            {
                return boostDir;
            }
        }

        return null;
    }

    private static boolean g_loadedDLLs = false;

    /**
     * Helper method for startEngine()
     */
    private static void loadTerrJavaDLLs() throws Exception
    {
        // Loading happens at most once. Every public engine call comes through here first, so the
        // native methods are bound before use.
        if (g_loadedDLLs)
        {
            return;
        }

        boolean isWindows = System.getProperty( "os.name", "unknown" ).toLowerCase().indexOf( "windows" ) >= 0;
        // JVM bitness picks between the x64 and i386 folders on Windows.
        boolean is64 = System.getProperty( "sun.arch.data.model" ).indexOf( "64" ) != -1;

        String dsuffix = ( isWindows ? "dll" : "so" ); // dynamic library suffix
        String terrHome = System.getenv( "TERR_HOME" );

        // Without TERR_HOME nothing is searched or loaded, and the call fails.
        if (terrHome == null || terrHome.isEmpty())
        {
            throw new Exception( "TERR_HOME not set" );
        }

        String enginePath = null;
        {
            // load engine dll
            // on Windows, $TERR_HOME/bin/(i386|x64)/engine.dll
            // on Linux, $TERR_HOME/lib/libengine.so

            String engineLibName = ( isWindows ? "engine.dll" : "libengine.so" );

            String engineLibDir = findEngineLibDir( terrHome, engineLibName, isWindows, is64 );

            if (engineLibDir == null)
            {
                throw new Exception( "can't find engine library file: " + engineLibName );
            }

            enginePath = engineLibDir + '/' + engineLibName;
        }

        String terrJavaPath = null;
        {
            // load terrJava dll client dll
            // on Windows, $TERR_HOME/library/terrJava/libs/(i386|x64)/terrJava.dll
            // on Linux, $TERR_HOME/library/terrJava/libs/terrJava.so

            String terrJavaLibName = "terrJava." + dsuffix;
            // Outside Windows the leaf is empty, so the first search step is skipped and libs/
            // itself is checked.
            String terrJavaLibDirLeaf = ( isWindows ? ( is64 ? "x64" : "i386" ) : "" );
            String terrJavaLibDir = findDirContainingTarget( terrJavaLibName, terrHome + "/library/terrJava/libs", terrJavaLibDirLeaf, true, false );
            if (terrJavaLibDir == null)
            {
                throw new Exception( "can't find " + terrJavaLibName );
            }

            terrJavaPath = terrJavaLibDir + '/' + terrJavaLibName;
        }

        // load dlls
        String paths[] = { enginePath, terrJavaPath };
        // The engine library is loaded first, then terrJava. If a load throws, g_loadedDLLs stays
        // false and the next call repeats the whole search.
        for (String path : paths)
        {
            System.load( path );
        }

        // Set only after both libraries loaded.
        g_loadedDLLs = true;
    }

    /**
     * Start a TERR engine instance.
     */
    public static void startEngine() throws Exception
    {
        startEngine( "" );
    }

    /**
     * Start a TERR engine instance.
     * 
     * @param options command-line options for R
     */
    public static void startEngine( String options ) throws Exception
    {
        loadTerrJavaDLLs();
        // A zero return means failure. The message goes to the output handler and also into the
        // exception.
        if (nativeCreateEngineConnection( options ) == 0)
        {
            handleOutput( "error creating TERR engine" );
            throw new Exception( "error creating TERR engine" );
        }

        // load the terrJava library into the R runtime
        String rErrorMessage = engineExecute( "library('terrJava')", false );
        // A null or empty string from engineExecute means success. Anything else aborts the start.
        if (rErrorMessage != null && !rErrorMessage.isEmpty())
        {
            throw new Exception( rErrorMessage );
        }
    }

    /**
     * Stop a TERR engine instance.
     */
    public static void stopEngine() throws Exception
    {
        loadTerrJavaDLLs();
        if (nativeDestroyEngineConnection() == 0)
        {
            throw new Exception("error stopping TERR engine");
        }
    }

    /**
     * Check for a running TERR engine instance.
     * 
     * @return true if an engine connection is active
     */
    public static boolean isEngineRunning() throws Exception
    {
        loadTerrJavaDLLs();

        // g_loadedDLLs is always true here, since loadTerrJavaDLLs threw otherwise.
        if (g_loadedDLLs && nativeHasEngineConnection())
        {
            return true;
        }

        return false;
    }

    /**
     * Run the console loop.
     */
    public static void runConsoleLoop() throws Exception
    {
        final String ISTATE_ISTRING = "IncompleteString";
        final String ISTATE_IEXPR = "IncompleteExpression";
        final String ISTATE_SUCCESS = "Success";
        final String ISTATE_QUIT = "Quit";
        final String ISTATE_ERROR = "EvaluationError";
        final String ISTATE_PARSER_ERROR = "ParserError";

        // The empty initial state selects the normal prompt and clears the command buffer.
        String interState = "";
        String prompt = "";
        StringBuffer command = new StringBuffer();

        while (true)
        {
            // what is the console prompt?
            if (interState.equals(ISTATE_ISTRING))
            {
                // Inside an unfinished string or expression, the buffer keeps earlier lines and a
                // continuation prompt is shown. Any other state starts a fresh command.
                prompt = evaluateToString( "getOption('continueString')" );
            }
            else if (interState.equals(ISTATE_IEXPR))
            {
                prompt = evaluateToString( "getOption('continue')" );
            }
            else
            {
                prompt = evaluateToString( "getOption('prompt')" );
                command.setLength( 0 );
            }
            handleOutput( prompt, /* prompt */true );

            // read input
            String input = handleInput();
            // An empty line is skipped and re-prompted, except inside an open string, where it
            // becomes part of the string's text.
            if (input.isEmpty())
            {
                if (interState.equals( ISTATE_ISTRING ))
                {
                    // allow multi-line strings
                }
                else
                {
                    // don't interpret empty lines
                    continue;
                }
            }
            // Lines are joined with "\n" so the engine sees the line breaks. For example, "f <-
            // function(x)" then "x + 1" is evaluated as "f <- function(x)\nx + 1".
            if (command.length() > 0)
            {
                command.append( "\n" );
            }
            command.append( input );

            // execute
            interState = evaluateInteractive( command.toString() );
            // Only quit() ends the loop. Evaluation and parser errors are printed, and the loop
            // continues.
            if (interState.equals( ISTATE_QUIT ))
            {
                // the quit() was called in R
                String result = ISTATE_SUCCESS;
                break;
            }

            if (interState.equals( ISTATE_ERROR ) || interState.equals( ISTATE_PARSER_ERROR ))
            {
                String message = getLastErrorMessage();
                if (!message.isEmpty())
                {
                    handleOutput( message + "\n" );
                }
            }
        }
    }

    /**
     * A test main method.
     * 
     * Normally you need to implement the interfaces {@link OutputHandler} and {@link InputHandler} before
     * you can use the entire TERR functionality. This method uses standard I/O.
     * 
     * @param args TERR command-line parameters (used to configure the TERR engine)
     */
    public static void main(String[] args)
    {
        try
        {
            // for testing, just use stdin/stdout
            TerrJava.setOutputHandler( new OutputHandler()
            {
                @Override
                public void write(String text, boolean prompt)
                {
                    System.out.print( text );
                }
            } );

            TerrJava.setInputHandler( new InputHandler()
            {
                @Override
                public String readLine()
                {
                    try
                    {
                        return new BufferedReader( new InputStreamReader( System.in ) ).readLine();
                    }
                    catch (Exception e)
                    {
                        // A read failure counts as an empty line.
                        return "";
                    }
                }
            } );

            // start the engine, passing the arguments one per line as options
            StringBuffer optionsBuffer = new StringBuffer();
            // Each argument is followed by a newline. For example, {"--a","--b"} becomes
            // "--a\n--b\n".
            for (String option : args)
            {
                optionsBuffer.append( option );
                optionsBuffer.append("\n");
            }

            System.out.println("**** starting engine ****");
            TerrJava.startEngine( optionsBuffer.toString() );
            System.out.println("**** engine started ****");

            // run the console loop
            System.out.println("**** starting console loop ****");
            TerrJava.runConsoleLoop();
            System.out.println("**** finished console loop ****");
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
    }

    private static void handleOutput(String out)
    {
        handleOutput( out, false );
    }

    private static void handleOutput( String out, boolean isPrompt )
    {
        // Without a handler, text goes to System.out and the prompt flag is ignored.
        if (g_outputHandler != null)
        {
            g_outputHandler.write( out, isPrompt );
        }
        else
        {
            System.out.print( out );
        }
    }

    private static String handleInput()
    {
        if (g_inputHandler != null)
        {
            return g_inputHandler.readLine();
        }

        // Without a handler, every read is an empty line.
        return "";
    }

    /**
     * Get a Java String representing the default TERR parameters.
     * 
     * @return a Java String representing the default TERR parameters
     */
    public static String getDefaultParameters() throws Exception
    {
        loadTerrJavaDLLs();
        return nativeGetDefaultParameters();
    }

    /**
     * Get a Java String representing the current running TERR parameters.
     * 
     * @return a Java String representing the current running TERR parameters
     */
    public static String getCurrentParameters() throws Exception
    {
        loadTerrJavaDLLs();
        return nativeGetCurrentParameters();
    }

    /**
     * Evaluates an R statement without catching errors.
     * 
     * @param statement a String representing an R statement
     * 
     * @return an error string from the engine if there was an error otherwise null or empty
     */
    public static String engineExecute(String statement, boolean visible) throws Exception
    {
        loadTerrJavaDLLs();
        return nativeEngineExecute(statement, visible);
    }
    
    /**
     * Evaluates a string as interactive input in R.
     * 
     * @param statement a String representing R interactive input
     * 
     * @return either ISTATE_ISTRING, ISTATE_IEXPR, ISTATE_SUCCESS, ISTATE_QUIT, ISTATE_ERROR or ISTATE_PARSER_ERROR
     */
    public static String evaluateInteractive(String statement) throws Exception
    {
        loadTerrJavaDLLs();
        return nativeEvaluateInteractive( statement );
    }

    /**
     * Retrieve the last error message from the last evaluate call.
     * 
     * @return the last evaluation error message
     */
    public static String getLastErrorMessage() throws Exception
    {
        loadTerrJavaDLLs();
        return nativeGetLastErrorMessage();
    }

    /**
     * Evaluate an R expression and return the result as a String
     * 
     * @param expression the R expression
     * 
     * @return the result converted to a string
     */
    public static String evaluateToString(String expression) throws Exception
    {
        loadTerrJavaDLLs();
        return nativeEvaluateToString( expression );
    }

    public static void interrupt() throws Exception
    {
        loadTerrJavaDLLs();
        nativeInterrupt();
    }

    // non-private for testing
    public static double testPow(double d1, double d2)
    {
        return Math.pow( d1, d2 );
    }

    // ------------------------------------
    // "native" interface to TERR
    // ------------------------------------

    // provide a means for looking up classes in the TERR client
    private static ClassLoader m_extensionClassLoader = null;

    /**
     * Add extension locations to the class path.
     * 
     * @param classPaths the strings indicating local locations of classes, JARs,...
     */
    public static void attachClassPath( String[] classPaths ) throws Exception
    {
        // A null array is treated as empty, which still adds a new loader layer.
        if (classPaths == null)
        {
            classPaths = new String[0];
        }

        // get URLs
        URL[] urls = new URL[classPaths.length];
        for (int i = 0; i < classPaths.length; i++)
        {
            // Relative paths resolve against the working directory.
            urls[i] = new File( classPaths[i] ).toURI().toURL();
        }

        // Each call wraps the previous loader as parent of a new URLClassLoader, so loaders
        // accumulate and are never removed.
        attachClassPath( urls );
    }

    /**
     * Add extension locations to the class path.
     * 
     * @param urls the URLs indicating locations of classes, JARs,...
     */
    public static void attachClassPath( URL[] urls ) throws Exception
    {
        // add to the extension class loader
        m_extensionClassLoader = ( m_extensionClassLoader == null ? new URLClassLoader( urls, ClassLoader.getSystemClassLoader() ) : new URLClassLoader( urls,
                m_extensionClassLoader ) );
    }

    /**
     * Look up a class object based on a class name.
     * 
     * Classes from locations added with {@link #attachClassPath(URL[])} or
     * {@link #attachClassPath(String[])} are found as well.
     * 
     * @param className the class name to look up
     */
    public static Class<?> getClassForName( String className ) throws ClassNotFoundException
    {
        // A null or empty name gives ClassNotFoundException, not NullPointerException.
        if (className == null || className.equals( "" ))
        {
            throw new ClassNotFoundException( "null class name" );
        }

        // replace '/' in the class name, so clients can use '/'-separated names to perform look ups
        String terrCrcClassName = className.replace( '/', '.' );

        // The class is initialized on load. With parent-first delegation, the system class path
        // and earlier attached locations are searched before later ones.
        return ( m_extensionClassLoader == null ? Class.forName( terrCrcClassName, true, ClassLoader.getSystemClassLoader() ) : Class.forName( terrCrcClassName,
                true, m_extensionClassLoader ) );
    }

    /**
     * Retrieve a named object from TERR.
     * 
     * An exception is thrown if the object doesn't exist or isn't of one of the supported types.
     * 
     * @param variableName the name of the object
     * 
     * @return the TERR object
     */
    public static TerrData getVariable(String variableName) throws Exception
    {
        return getVariable(variableName, null);
    }

    /**
     * Retrieve a named object from TERR.
     * 
     * An exception is thrown if the object doesn't exist or isn't of one of the supported types.
     * 
     * @param name the name of the object
     * @param terrData the initial value passed to the engine
     * 
     * @return the TERR object
     */
    public static TerrData getVariable(String name, TerrData terrData) throws Exception
    {
        // set the parameters to pass to Java_com_tibco_terr_TerrJava_nativeEngineExecute
        TerrJava.m_variableName = name;
        // Name and value reach the native transfer only through these static fields, so two
        // transfers must not overlap.
        TerrJava.m_variableValue = terrData;

        String error2 = engineExecute(".Native('transferTerrData')(TRUE)", false );
        // Errors are printed, not thrown.
        if (!error2.equals( "" ))
        {
            System.out.println( error2 );
        }

        // The fetched object is read back from the same static field the transfer uses.
        TerrData result = TerrJava.m_variableValue;

        // Clearing the fields keeps no object referenced between calls.
        TerrJava.m_variableName = null;
        TerrJava.m_variableValue = null;

        return result;
    }

    /**
     * Sets a named object in TERR's global environment.
     * 
     * @param name the name of the object
     * @param terrData the data item to put into TERR
     */
    public static void setVariable(String name, TerrData terrData) throws Exception
    {
        // set the parameters to pass to Java_com_tibco_terr_TerrJava_nativeEngineExecute
        TerrJava.m_variableName = name;
        // Name and value reach the native transfer only through these static fields, so two
        // transfers must not overlap.
        TerrJava.m_variableValue = terrData;

        // FALSE selects the direction into TERR. Errors are printed, not thrown.
        String error2 = engineExecute(".Native('transferTerrData')(FALSE)", false );
        if (!error2.equals( "" ))
        {
            System.out.println( error2 );
        }

        // Clearing the fields keeps no object referenced between calls.
        TerrJava.m_variableName = null;
        TerrJava.m_variableValue = null;
    }

    // note: be very careful when changing parameter here -- they are used by
    // Java_com_tibco_terr_TerrJava_nativeEngineExecute when
    // evaluating .Native('transferTerrData')
    private static String m_variableName = null;
    private static TerrData m_variableValue = null;

    /*
     * Native methods for the engine connection
     */

    private static native int nativeCreateEngineConnection(String options);

    private static native int nativeDestroyEngineConnection();

    private static native boolean nativeHasEngineConnection();

    private static native String nativeGetLastErrorMessage();

    private static native String nativeGetDefaultParameters();

    private static native String nativeGetCurrentParameters();

    // return an error string from the engine if there was an error otherwise
    // null or empty
    private static native String nativeEngineExecute(String acmd, boolean visible);

    private static native String nativeEvaluateInteractive(String acmd);

    private static native String nativeEvaluateToString(String acmd);

    private static native void nativeInterrupt();
}
