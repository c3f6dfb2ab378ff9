/*
 * Stand-in for the engine: the entry points that stubs/terrJava.c hands TerrJava's native
 * methods to. It evaluates a plain subset of R (see Parser and Interp) on the project's
 * TerrData objects, kept by name in one global environment, and talks back to TerrJava
 * through its private helpers, as the engine does.
 */
package enginestub;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tibco.terr.TerrJava;

public final class Engine {
  private static boolean s_connected = false;
  private static String s_parameters = "";
  private static String s_lastError = "";
  /** The global environment of the running connection. */
  static final Map<String, Object> s_globals = new HashMap<String, Object>();
  /** How many evaluations run now, nested ones (Java called from R calling back) included. */
  private static volatile int s_depth = 0;
  static volatile boolean s_interrupted = false;

  private Engine() {
  }

  public static String createEngineConnection(String parameters) {
    if (s_connected) {
      return "AlreadyConnected";
    }
    StringBuilder options = new StringBuilder();
    for (String option : (parameters == null ? "" : parameters).split("\n")) {
      if (!option.trim().isEmpty()) {
        options.append(option.trim()).append('\n');
      }
    }
    s_parameters = options.toString();
    s_globals.clear();
    s_lastError = "";
    s_connected = true;
    return "Success";
  }

  public static String destroyEngineConnection() {
    if (!s_connected) {
      return "NotConnected";
    }
    s_connected = false;
    s_globals.clear();
    return "Success";
  }

  public static boolean hasEngineConnection() {
    return s_connected;
  }

  public static String getDefaultParameters() {
    return "--no-save\n--no-restore\n";
  }

  public static String getCurrentParameters() {
    return s_parameters;
  }

  public static String getLastErrorMessage() {
    return s_lastError;
  }

  public static void interrupt() {
    if (s_depth > 0) {
      s_interrupted = true;
    }
  }

  public static String engineExecute(String command, boolean includeReturnValues) {
    evaluate(command, includeReturnValues, false, new Object[1]);
    return s_lastError;
  }

  public static String evaluateInteractive(String command) {
    return evaluate(command, true, true, new Object[1]);
  }

  public static String evaluateToString(String command) {
    Object[] last = new Object[1];
    return "Success".equals(evaluate(command, false, false, last)) ? Interp.toText(last[0]) : "";
  }

  /**
   * Parses and runs command, printing visible values when print is set, and leaves the last
   * value in last[0]. Returns the status word that evaluateInteractive reports; an incomplete
   * input is an error unless interactive is set.
   */
  private static String evaluate(String command, boolean print, boolean interactive, Object[] last) {
    if (!s_connected) {
      s_lastError = "Error: no engine connection";
      return "EvaluationError";
    }
    List<Parser.Node> program;
    try {
      program = new Parser(command).parseProgram();
    } catch (Parser.Incomplete e) {
      if (interactive) {
        s_lastError = "";
        return e.status;
      }
      s_lastError = "Error: unexpected end of input";
      return "ParserError";
    } catch (Parser.SyntaxError e) {
      s_lastError = "Error: " + e.getMessage();
      return "ParserError";
    }
    if (s_depth++ == 0) {
      s_interrupted = false;
    }
    try {
      Interp interp = new Interp();
      for (Parser.Node statement : program) {
        last[0] = interp.eval(statement);
        if (print && interp.visible) {
          output(Interp.format(last[0]), false);
        }
      }
      s_lastError = "";
      return "Success";
    } catch (Interp.Quit q) {
      s_lastError = "";
      return "Quit";
    } catch (Interp.RError e) {
      s_lastError = "Error: " + e.getMessage();
      return "EvaluationError";
    } catch (RuntimeException | StackOverflowError e) {
      s_lastError = "Error: " + e;
      return "EvaluationError";
    } finally {
      s_depth--;
    }
  }

  ///////////////////////////// TerrJava's private helpers /////////////////////////////

  static Method terrJavaMethod(String name, Class<?>... types) {
    try {
      Method m = TerrJava.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Calls a static helper of TerrJava; what the helper throws is thrown as it is. */
  static Object callTerrJava(String name, Class<?>[] types, Object... args) throws Throwable {
    try {
      return terrJavaMethod(name, types).invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static Field terrJavaField(String name) throws NoSuchFieldException {
    Field f = TerrJava.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static void output(String text, boolean isPrompt) {
    try {
      callTerrJava("handleOutput", new Class<?>[] {String.class, boolean.class}, text, isPrompt);
    } catch (Throwable t) {
      throw new Interp.RError("output failed: " + t);
    }
  }

  static String input() {
    try {
      return (String) callTerrJava("handleInput", new Class<?>[0]);
    } catch (Throwable t) {
      throw new Interp.RError("input failed: " + t);
    }
  }

  /** .Native('transferTerrData')(get): moves TerrJava.m_variableValue to or from the variable TerrJava.m_variableName. */
  static void transferTerrData(boolean get) {
    try {
      String name = (String) terrJavaField("m_variableName").get(null);
      Field value = terrJavaField("m_variableValue");
      if (get) {
        value.set(null, Interp.data(variable(name)));
      } else {
        s_globals.put(name, value.get(null));
      }
    } catch (ReflectiveOperationException e) {
      throw new Interp.RError(e.toString());
    }
  }

  static Object variable(String name) {
    if (!s_globals.containsKey(name)) {
      throw new Interp.RError("object '" + name + "' not found");
    }
    return s_globals.get(name);
  }
}
