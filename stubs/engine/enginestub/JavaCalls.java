/*
 * Stand-in for the engine: .JavaMethod, .JavaNew and .JavaField, which call Java through
 * TerrJava's host-side helpers (getClassForName, findMethodSignature, terrJavaCall,
 * getJavaCallReturnTrueClass, setSimplifyObject and simplify*, findFieldSignature,
 * terrJavaField) as the engine does.
 */
package enginestub;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tibco.terr.TerrByte;
import com.tibco.terr.TerrData;
import com.tibco.terr.TerrDouble;
import com.tibco.terr.TerrInteger;
import com.tibco.terr.TerrJava;
import com.tibco.terr.TerrLogical;
import com.tibco.terr.TerrString;

/**
 * Implements .JavaMethod, .JavaNew and .JavaField by finding the Java member through TerrJava's
 * helpers and packing arguments as terrJavaCall expects: scalars go in one-element arrays with a
 * type code, and vectors go as whole arrays. The returned object then becomes an R vector through
 * the simplify* helper named for the class that getJavaCallReturnTrueClass reports.
 */
final class JavaCalls {
  private static final Class<?>[] CALL = {Class.class, Object.class, Object.class, Object[].class, byte[].class};
  private static final Class<?>[] FIND_METHOD = {String.class, String.class, boolean.class, boolean.class, String[].class};
  private static final Class<?>[] PRIMITIVES = {int.class, double.class, boolean.class, long.class, short.class, float.class, byte.class, char.class, String.class};
  /** The type codes that terrJavaCall unwraps one-element arrays by, in the order of PRIMITIVES. */
  private static final String CODES = "IDZJSFBCs";
  /** The simplify* helper for each class that getJavaCallReturnTrueClass reports. */
  private static final Map<String, String> SIMPLIFY = new HashMap<String, String>();

  static {
    String[] boxes = {"Integer", "Double", "Boolean", "Long", "Short", "Float", "Byte", "Character", "String"};
    String[] arrays = {"[I", "[D", "[Z", "[J", "[S", "[F", "[B", "[C", "[Ljava.lang.String;"};
    for (int i = 0; i < boxes.length; i++) {
      SIMPLIFY.put("java.lang." + boxes[i], "simplify" + boxes[i]);
      SIMPLIFY.put(arrays[i], "simplify" + boxes[i] + "Array");
    }
  }

  private JavaCalls() {
  }

  static void register() {
    Interp.define(".JavaMethod", "class,method,signature,...", (in, a, dots, names) -> {
      String className = Interp.string(a[0], "class");
      String method = Interp.string(a[1], "method");
      String signature = a[2] == Interp.MISSING || a[2] == null ? "" : Interp.string(a[2], "signature");
      return result(in, signature.isEmpty() ? callFound(className, method, dots) : callSigned(className, method, signature, dots));
    });
    Interp.define(".JavaNew", "class,...", (in, a, dots, names) -> {
      String className = Interp.string(a[0], "class");
      Class<?> cls = TerrJava.getClassForName(className);
      String[] found = (String[]) Engine.callTerrJava("findMethodSignature", FIND_METHOD, className, "<init>", false, false, argClasses(dots));
      if (found == null) throw new Interp.RError("no constructor of " + className + " takes these arguments");
      return result(in, call(cls, cls.getConstructor(classes(found, found.length - 1)), dots));
    });
    Interp.define(".JavaField", "class,field,value", (in, a, dots, names) -> {
      String className = Interp.string(a[0], "class");
      String fieldName = Interp.string(a[1], "field");
      String type = (String) Engine.callTerrJava("findFieldSignature", new Class<?>[] {String.class, String.class, boolean.class}, className, fieldName, true);
      if (type == null) throw new Interp.RError("no public static field " + fieldName + " in " + className);
      Class<?> cls = TerrJava.getClassForName(className);
      Field field = cls.getField(fieldName);
      boolean get = a[2] == Interp.MISSING;
      Object value = get ? null : element(Interp.data(a[2]), 0, field.getType());
      return result(in, Engine.callTerrJava("terrJavaField", new Class<?>[] {Class.class, Field.class, Object.class, boolean.class, Object.class},
          cls, field, null, get, value));
    });
  }

  /** Signature '': the public static method that findMethodSignature picks for the argument classes. */
  private static Object callFound(String className, String methodName, List<Object> args) throws Throwable {
    Class<?> cls = TerrJava.getClassForName(className);
    String[] found = (String[]) Engine.callTerrJava("findMethodSignature", FIND_METHOD, className, methodName, true, false, argClasses(args));
    if (found == null) throw new Interp.RError("no public static method " + methodName + " in " + className + " takes these arguments");
    return call(cls, cls.getMethod(methodName, classes(found, found.length - 1)), args);
  }

  /** A JNI signature: the static method of exactly these types, whatever its access, found as JNI finds it. */
  private static Object callSigned(String className, String methodName, String signature, List<Object> args) throws Throwable {
    Class<?> cls = TerrJava.getClassForName(className);
    int close = signature.indexOf(')');
    if (!signature.startsWith("(") || close < 0) throw new Interp.RError("bad signature '" + signature + "'");
    List<String> names = new ArrayList<String>();
    for (int i = 1; i < close;) i = descriptor(signature, i, names);
    if (descriptor(signature, close + 1, names) != signature.length()) throw new Interp.RError("bad signature '" + signature + "'");
    String[] types = names.toArray(new String[0]);
    Class<?>[] params = classes(types, types.length - 1);
    Class<?> returnClass = "V".equals(types[types.length - 1]) ? void.class : classes(new String[] {types[types.length - 1]}, 1)[0];
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(methodName, params);
        if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returnClass) {
          m.setAccessible(true);
          return call(cls, m, args);
        }
      } catch (NoSuchMethodException e) {
      }
    }
    throw new Interp.RError("java.lang.NoSuchMethodError: " + className + "." + methodName + signature);
  }

  /** Adds the class name of the descriptor at i to names, as getJavaCallClassName gives it, and returns where it ends. */
  private static int descriptor(String s, int i, List<String> names) {
    int start = i;
    while (i < s.length() && s.charAt(i) == '[') i++;
    if (i >= s.length()) throw new Interp.RError("bad signature '" + s + "'");
    i = s.charAt(i) == 'L' ? s.indexOf(';', i) + 1 : i + 1;
    if (i == 0) throw new Interp.RError("bad signature '" + s + "'");
    String d = s.substring(start, i).replace('/', '.');
    names.add(d.startsWith("L") ? d.substring(1, d.length() - 1) : d);
    return i;
  }

  /** The classes of the first count names, which are written as getJavaCallClassName writes them. */
  private static Class<?>[] classes(String[] signature, int count) throws Throwable {
    Class<?>[] classes = new Class<?>[count];
    for (int i = 0; i < classes.length; i++) {
      classes[i] = (Class<?>) Engine.callTerrJava("getClassFromClassNameOrPrimitiveChar", new Class<?>[] {String.class}, signature[i]);
    }
    return classes;
  }

  /** How findMethodSignature sees each argument. */
  private static String[] argClasses(List<Object> args) {
    String[] classes = new String[args.size()];
    for (int i = 0; i < classes.length; i++) {
      TerrData d = Interp.data(args.get(i));
      if (d == null) throw new Interp.RError("NULL can't be passed to Java");
      boolean one = d.getLength() == 1;
      classes[i] = d.getClass() == TerrDouble.class ? (one ? "D" : "[D")
          : d.getClass() == TerrInteger.class ? (one ? "I" : "[I")
          : d.getClass() == TerrLogical.class ? (one ? "Z" : "[Z")
          : d.getClass() == TerrString.class ? (one ? "java.lang.String" : "[Ljava.lang.String;")
          : d.getClass() == TerrByte.class ? "[B" : d.getClass().getName();
    }
    return classes;
  }

  /** Runs m through terrJavaCall: scalars as one-element arrays with their type code, arrays whole, other values as they are. */
  private static Object call(Class<?> cls, Object m, List<Object> args) throws Throwable {
    Class<?>[] params = m instanceof Method ? ((Method) m).getParameterTypes() : ((java.lang.reflect.Constructor<?>) m).getParameterTypes();
    if (params.length != args.size()) throw new Interp.RError(params.length + " arguments needed, " + args.size() + " given");
    Object[] values = new Object[params.length];
    byte[] types = new byte[params.length];
    for (int i = 0; i < params.length; i++) {
      TerrData d = Interp.data(args.get(i));
      int code = Arrays.asList(PRIMITIVES).indexOf(params[i]);
      Class<?> component = params[i].getComponentType();
      if (code >= 0) {
        values[i] = Array.newInstance(params[i], 1);
        Array.set(values[i], 0, element(d, 0, params[i]));
        types[i] = (byte) CODES.charAt(code);
      } else if (component != null && Arrays.asList(PRIMITIVES).contains(component)) {
        values[i] = Array.newInstance(component, Interp.len(d));
        for (int j = 0; j < Interp.len(d); j++) Array.set(values[i], j, element(d, j, component));
      } else {
        values[i] = element(d, 0, params[i]);
      }
    }
    return Engine.callTerrJava("terrJavaCall", CALL, cls, m, null, values, types);
  }

  /** Element i of d as a value of type: boxed for primitives, a String, or d itself for TerrData and Object. */
  private static Object element(TerrData d, int i, Class<?> type) {
    if (d == null || type.isInstance(d)) return d;
    if (!Arrays.asList(PRIMITIVES).contains(type)) throw new Interp.RError("a " + d.getClass().getSimpleName() + " can't be passed as " + type.getName());
    if (i >= d.getLength()) throw new Interp.RError("a value of length " + d.getLength() + " can't be passed as " + type.getName());
    if (type == int.class) return Interp.intAt(d, i);
    if (type == double.class) return Interp.doubleAt(d, i);
    if (type == boolean.class) return Interp.logicalAt(d, i) != TerrLogical.FALSE;
    if (type == long.class) return (long) Interp.doubleAt(d, i);
    if (type == short.class) return (short) Interp.intAt(d, i);
    if (type == float.class) return (float) Interp.doubleAt(d, i);
    if (type == byte.class) return (byte) Interp.intAt(d, i);
    String s = Interp.stringAt(d, i);
    return type == String.class ? s : (Object) s.charAt(0);
  }

  /** The R value of what Java gave, by the class that getJavaCallReturnTrueClass reports. */
  private static Object result(Interp in, Object object) throws Throwable {
    String trueClass = (String) Engine.callTerrJava("getJavaCallReturnTrueClass", new Class<?>[0]);
    if ("V".equals(trueClass)) {
      in.visible = false;
      return null;
    }
    if (object instanceof TerrData) return object;
    String simplify = SIMPLIFY.get(trueClass);
    if (simplify == null) throw new Interp.RError("Java class " + trueClass + " has no R value");
    Engine.callTerrJava("setSimplifyObject", new Class<?>[] {Object.class}, object);
    Object array = Engine.callTerrJava(simplify, new Class<?>[0]);
    Class<?> type = array.getClass().getComponentType();
    int n = Array.getLength(array);
    if (type == boolean.class) return new TerrLogical((boolean[]) array);
    if (type == byte.class) return new TerrByte((byte[]) array);
    if (type == String.class || type == char.class) {
      String[] values = new String[n];
      for (int i = 0; i < n; i++) values[i] = String.valueOf(Array.get(array, i));
      return new TerrString(type == String.class ? (String[]) array : values);
    }
    if (type == int.class || type == short.class) {
      int[] values = new int[n];
      for (int i = 0; i < n; i++) values[i] = ((Number) Array.get(array, i)).intValue();
      return new TerrInteger(values);
    }
    double[] values = new double[n];
    for (int i = 0; i < n; i++) values[i] = ((Number) Array.get(array, i)).doubleValue();
    return new TerrDouble(values);
  }
}
