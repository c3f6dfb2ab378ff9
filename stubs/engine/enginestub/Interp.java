/*
 * Stand-in for the engine: evaluates the parsed subset of R on the project's TerrData values
 * (NULL is null), with the builtins that the project's code and a console user call, and
 * prints values as R prints vectors, factors, lists and data frames.
 */
package enginestub;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.tibco.terr.LocalParallelEngine;
import com.tibco.terr.TerrByte;
import com.tibco.terr.TerrData;
import com.tibco.terr.TerrDataFrame;
import com.tibco.terr.TerrDouble;
import com.tibco.terr.TerrFactor;
import com.tibco.terr.TerrInteger;
import com.tibco.terr.TerrList;
import com.tibco.terr.TerrLogical;
import com.tibco.terr.TerrString;

/**
 * Evaluates parsed console input: names resolve to Engine's globals before builtins, calls bind
 * their arguments through Builtin.call, and format turns the result into the text the console
 * prints.
 */
final class Interp {
  static final class RError extends RuntimeException {
    RError(String message) {
      super(message);
    }
  }

  /** Thrown by q() and quit(). */
  static final class Quit extends RuntimeException {
    Quit() {
      super("quit");
    }
  }

  /** What a formal holds when its argument is not given. */
  static final Object MISSING = new Object();

  interface Body {
    Object run(Interp in, Object[] a, List<Object> dots, List<String> dotNames) throws Throwable;
  }

  /** A function value. Its formals are matched by exact name, then by position up to "...". */
  static final class Builtin {
    final String name;
    final String[] formals;
    final Body body;

    Builtin(String name, String formals, Body body) {
      this.name = name;
      this.formals = formals.isEmpty() ? new String[0] : formals.split(",");
      this.body = body;
    }

    Object call(Interp in, List<String> names, List<Object> values) {
      Object[] a = new Object[formals.length];
      Arrays.fill(a, MISSING);
      int dotsAt = Arrays.asList(formals).indexOf("...");
      boolean[] used = new boolean[values.size()];
      for (int i = 0; i < values.size(); i++) {
        // Only exact names match a formal here. R also matches a unique prefix of a formal's name
        // before it matches by position, so an abbreviated name falls to a later position or to
        // ... in this stub.
        int k = names.get(i) == null ? -1 : Arrays.asList(formals).indexOf(names.get(i));
        if (k >= 0 && k != dotsAt) {
          a[k] = values.get(i);
          used[i] = true;
        }
      }
      List<Object> dots = new ArrayList<Object>();
      List<String> dotNames = new ArrayList<String>();
      int k = 0;
      for (int i = 0; i < values.size(); i++) {
        if (used[i]) continue;
        while (names.get(i) == null && k < formals.length && k != dotsAt && a[k] != MISSING) k++;
        if (names.get(i) == null && k < formals.length && k != dotsAt) {
          a[k++] = values.get(i);
        } else if (dotsAt >= 0) {
          dots.add(values.get(i));
          dotNames.add(names.get(i));
        } else {
          throw new RError("unused argument in " + name + "()");
        }
      }
      try {
        return body.run(in, a, dots, dotNames);
      } catch (RError | Quit e) {
        throw e;
      } catch (Throwable t) {
        throw new RError(t.toString());
      }
    }

    @Override
    public String toString() {
      return "function (...) .Primitive(\"" + name + "\")";
    }
  }

  static final Map<String, Builtin> BUILTINS = new HashMap<String, Builtin>();

  static void define(String name, String formals, Body body) {
    BUILTINS.put(name, new Builtin(name, formals, body));
  }

  /** Set by each evaluation: whether its value prints at the console. */
  boolean visible = true;

  Object eval(Parser.Node node) {
    visible = true;
    if (node instanceof Parser.Const c) {
      return c.value;
    } else if (node instanceof Parser.Name n) {
      if (Engine.s_globals.containsKey(n.name) || !BUILTINS.containsKey(n.name)) {
        return Engine.variable(n.name);
      }
      return BUILTINS.get(n.name);
    } else if (node instanceof Parser.Assign as) {
      Object value = eval(as.value);
      Engine.s_globals.put(as.name, value);
      visible = false;
      return value;
    } else if (node instanceof Parser.Paren p) {
      Object value = eval(p.inner);
      visible = true;
      return value;
    } else if (node instanceof Parser.Block b) {
      Object value = null;
      for (Parser.Node statement : b.body) {
        value = eval(statement);
      }
      return value;
    } else if (node instanceof Parser.Unary u) {
      Object value = eval(u.operand);
      visible = true;
      return u.op.equals("-") ? arith("-", new TerrInteger(0), value) : numeric(value);
    } else if (node instanceof Parser.Binary b) {
      Object left = eval(b.left);
      Object right = eval(b.right);
      visible = true;
      return b.op.equals(":") ? range(left, right) : arith(b.op, left, right);
    } else if (node instanceof Parser.Dollar d) {
      Object value = eval(d.object);
      visible = true;
      return member(value, d.name);
    }
    Parser.Call call = (Parser.Call) node;
    if (Engine.s_interrupted) throw new RError("interrupted");
    Builtin function;
    if (call.function instanceof Parser.Name n && BUILTINS.containsKey(n.name)) {
      function = BUILTINS.get(n.name);
    } else {
      Object value;
      try {
        value = eval(call.function);
      } catch (RError e) {
        if (!(call.function instanceof Parser.Name n)) throw e;
        throw new RError("could not find function \"" + n.name + "\"");
      }
      if (!(value instanceof Builtin)) throw new RError("attempt to apply non-function");
      function = (Builtin) value;
    }
    List<Object> values = new ArrayList<Object>();
    for (Parser.Node arg : call.args) {
      // library(name) takes the package name unevaluated
      values.add(function.name.equals("library") && arg instanceof Parser.Name n ? new TerrString(n.name) : eval(arg));
    }
    visible = true;
    return function.call(this, call.argNames, values);
  }

  ///////////////////////////////////// builtins /////////////////////////////////////

  static final Builtin TRANSFER = new Builtin("transferTerrData", "get", (in, a, dots, names) -> {
    Engine.transferTerrData(logical(a[0], "get"));
    in.visible = false;
    return null;
  });

  static {
    define("c", "...", (in, a, dots, names) -> combine(dots, names));
    define("length", "x", (in, a, dots, names) -> new TerrInteger(len(given(a[0], "x"))));
    define("print", "x,...", (in, a, dots, names) -> {
      Engine.output(format(given(a[0], "x")), false);
      in.visible = false;
      return a[0];
    });
    define("invisible", "x", (in, a, dots, names) -> {
      in.visible = false;
      return a[0] == MISSING ? null : a[0];
    });
    define("cat", "...,sep", (in, a, dots, names) -> {
      String sep = a[1] == MISSING ? " " : string(a[1], "sep");
      StringBuilder out = new StringBuilder();
      int written = 0;
      for (Object value : dots) {
        TerrData d = data(value);
        for (int i = 0; i < len(d); i++) {
          if (written++ > 0) out.append(sep);
          out.append(d instanceof TerrList l ? format(l.data[i]).trim() : item(d, i, false));
        }
      }
      Engine.output(out.toString(), false);
      in.visible = false;
      return null;
    });
    define("getOption", "x,default", (in, a, dots, names) -> {
      // Only prompt and continue have values here, fixed at R's defaults "> " and "+ " whatever
      // R's options would hold. Any other name gives the default, or NULL.
      switch (string(a[0], "x")) {
        case "prompt": return new TerrString("> ");
        case "continue": return new TerrString("+ ");
        case "continueString": return new TerrString("+ ");
        default: return a[1] == MISSING ? null : a[1];
      }
    });
    define("library", "package,...", (in, a, dots, names) -> {
      String name = string(a[0], "package");
      if (!name.equals("terrJava") && !name.equals("parallel")) throw new RError("there is no package called '" + name + "'");
      // Returns NULL, where R invisibly returns the names of the attached packages.
      in.visible = false;
      return null;
    });
    define(".JavaStart", "...", (in, a, dots, names) -> {
      in.visible = false;
      return null;
    });
    Body quit = (in, a, dots, names) -> {
      throw new Quit();
    };
    // save, status and runLast are accepted but ignored, so q(status = 1) ends like any other
    // quit, whereas R exits with that status.
    define("q", "save,status,runLast", quit);
    define("quit", "save,status,runLast", quit);
    define("Sys.getpid", "", (in, a, dots, names) -> new TerrInteger((int) ProcessHandle.current().pid()));
    define("date", "", (in, a, dots, names) -> new TerrString(new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(new Date())));
    define("Sys.sleep", "time", (in, a, dots, names) -> {
      long end = System.currentTimeMillis() + (long) (number(a[0], "time") * 1000);
      for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
        if (Engine.s_interrupted) throw new RError("interrupted");
        Thread.sleep(Math.min(50, end - now));
      }
      in.visible = false;
      return null;
    });
    define("readline", "prompt", (in, a, dots, names) -> {
      Engine.output(a[0] == MISSING ? "" : string(a[0], "prompt"), true);
      String line = Engine.input();
      return new TerrString(line == null ? "" : line);
    });
    // Every argument joins the message, because call. and domain are not formals here. stop("x",
    // call. = FALSE) gives the message xFALSE, where R reads call. as an option and gives x.
    define("stop", "...", (in, a, dots, names) -> {
      StringBuilder message = new StringBuilder();
      for (Object value : dots) {
        for (int i = 0; i < len(value); i++) message.append(item(data(value), i, false));
      }
      throw new RError(message.toString());
    });
    define(".Native", ".NAME,...", (in, a, dots, names) -> {
      String name = string(a[0], ".NAME");
      if (!name.equals(TRANSFER.name)) throw new RError("native symbol '" + name + "' not found");
      return TRANSFER;
    });
    define("nodeReadSerializedSpecRunTask", "blockSize", (in, a, dots, names) -> {
      int blockSize = blockSize(a[0]);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (byte[] chunk = LocalParallelEngine.receiveSerializedData(blockSize); chunk != null; chunk = LocalParallelEngine.receiveSerializedData(blockSize)) {
        bytes.write(chunk);
      }
      TerrData task = TerrData.readFromTerrFormat(bytes.toByteArray());
      String type = member(task, "type") == null ? "" : string(member(task, "type"), "type");
      if (!type.equals("setVariable")) throw new RError("unknown serialized task type '" + type + "'");
      Engine.s_globals.put(string(member(task, "varName"), "varName"), member(task, "value"));
      in.visible = false;
      return null;
    });
    define("nodeSendSerializedResult", "blockSize,globalVarName", (in, a, dots, names) -> {
      int blockSize = blockSize(a[0]);
      byte[] bytes = TerrData.writeToTerrFormat(data(Engine.variable(string(a[1], "globalVarName"))));
      LocalParallelEngine.startSendingSerializedData();
      for (int at = 0; at < bytes.length; at += blockSize) {
        LocalParallelEngine.sendSerializedData(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + blockSize)));
      }
      LocalParallelEngine.sendSerializedData(null);
      in.visible = false;
      return null;
    });
    JavaCalls.register();
  }

  private static int blockSize(Object value) {
    double size = number(value, "blockSize");
    if (!(size >= 1)) throw new RError("invalid 'blockSize' argument");
    return (int) size;
  }

  //////////////////////////////////// values ////////////////////////////////////

  static Object given(Object value, String formal) {
    if (value == MISSING) throw new RError("argument \"" + formal + "\" is missing, with no default");
    return value;
  }

  static TerrData data(Object value) {
    if (value instanceof Builtin) throw new RError("a function is not a data value");
    return (TerrData) value;
  }

  static int len(Object value) {
    return value == null ? 0 : value instanceof TerrData ? ((TerrData) value).getLength() : 1;
  }

  private static TerrData first(Object value, String formal) {
    TerrData d = data(given(value, formal));
    if (len(d) < 1) throw new RError("invalid '" + formal + "' argument");
    return d;
  }

  static String string(Object value, String formal) {
    String s = stringAt(first(value, formal), 0);
    if (s == null) throw new RError("invalid '" + formal + "' argument");
    return s;
  }

  static double number(Object value, String formal) {
    return doubleAt(first(value, formal), 0);
  }

  static boolean logical(Object value, String formal) {
    byte b = logicalAt(first(value, formal), 0);
    if (b == TerrLogical.NA) throw new RError("invalid '" + formal + "' argument");
    return b != TerrLogical.FALSE;
  }

  /** x$name: the element of a list or data frame with that name, or NULL. */
  static Object member(Object value, String name) {
    if (value != null && !(value instanceof TerrList)) throw new RError("$ operator is invalid for atomic vectors");
    for (int i = 0; value != null && i < ((TerrList) value).getLength(); i++) {
      if (name.equals(nameAt((TerrData) value, i))) return ((TerrList) value).data[i];
    }
    return null;
  }

  static String nameAt(TerrData d, int i) {
    return d.names == null || i >= d.names.length || d.names[i] == null ? "" : d.names[i];
  }

  static double doubleAt(TerrData d, int i) {
    if (d instanceof TerrDouble x) return x.data[i];
    if (d instanceof TerrByte x) return x.data[i] & 0xFF;
    if (d instanceof TerrInteger || d instanceof TerrLogical) {
      int v = intAt(d, i);
      return v == TerrInteger.NA ? TerrDouble.NA : v;
    }
    if (d instanceof TerrString x) {
      try {
        // Java's parser takes Infinity but not R's Inf, so the string "Inf" gives NA here where R
        // gives positive infinity.
        return Double.parseDouble(x.data[i].trim());
      } catch (RuntimeException e) {
        return TerrDouble.NA;
      }
    }
    throw new RError("cannot use a " + d.getType() + " value as a number");
  }

  static int intAt(TerrData d, int i) {
    if (d instanceof TerrInteger x) return x.data[i];
    if (d instanceof TerrLogical x) return x.data[i] == TerrLogical.NA ? TerrInteger.NA : x.data[i] != 0 ? 1 : 0;
    if (d instanceof TerrByte x) return x.data[i] & 0xFF;
    double v = doubleAt(d, i);
    return Double.isNaN(v) || Math.abs(v) > Integer.MAX_VALUE ? TerrInteger.NA : (int) v;
  }

  static byte logicalAt(TerrData d, int i) {
    if (d instanceof TerrLogical x) return x.data[i];
    if (d instanceof TerrString x) {
      String s = x.data[i];
      // Only TRUE, T, FALSE and F convert. R's as.logical also takes "true", "True", "false" and
      // "False", which give NA here.
      return "TRUE".equals(s) || "T".equals(s) ? TerrLogical.TRUE : "FALSE".equals(s) || "F".equals(s) ? TerrLogical.FALSE : TerrLogical.NA;
    }
    double v = doubleAt(d, i);
    return Double.isNaN(v) ? TerrLogical.NA : v != 0 ? TerrLogical.TRUE : TerrLogical.FALSE;
  }

  static String stringAt(TerrData d, int i) {
    if (d instanceof TerrString x) return x.data[i];
    if (d instanceof TerrDouble x) return TerrDouble.isTerrNA(x.data[i]) ? null : num(x.data[i], 15);
    if ((d instanceof TerrInteger && !(d instanceof TerrFactor) && intAt(d, i) == TerrInteger.NA)
        || (d instanceof TerrLogical && logicalAt(d, i) == TerrLogical.NA)) return null;
    String s = item(d, i, false);
    return "<NA>".equals(s) ? null : s;
  }

  private static int rank(TerrData d) {
    return d instanceof TerrList ? 5 : d instanceof TerrString ? 4 : d instanceof TerrDouble ? 3
        : d instanceof TerrInteger ? 2 : d instanceof TerrLogical ? 1 : 0;
  }

  /** c(...): the values joined under the widest of their types, with their names. */
  static Object combine(List<Object> values, List<String> argNames) {
    int rank = -1;
    int total = 0;
    boolean named = false;
    for (int i = 0; i < values.size(); i++) {
      TerrData d = data(values.get(i));
      if (d == null) continue;
      rank = Math.max(rank, rank(d));
      named |= argNames.get(i) != null || d.names != null;
    }
    if (rank < 0) return null;
    for (Object value : values) {
      total += rank == 5 && !(value instanceof TerrList) ? (value == null ? 0 : 1) : len(value);
    }
    TerrData result = rank == 5 ? new TerrList(new TerrData[total]) : rank == 4 ? new TerrString(new String[total])
        : rank == 3 ? new TerrDouble(new double[total]) : rank == 2 ? new TerrInteger(new int[total])
        : rank == 1 ? new TerrLogical(new byte[total]) : new TerrByte(new byte[total]);
    result.names = named ? new String[total] : null;
    int k = 0;
    for (int i = 0; i < values.size(); i++) {
      TerrData d = data(values.get(i));
      if (d == null) continue;
      int n = rank == 5 && !(d instanceof TerrList) ? 1 : d.getLength();
      for (int j = 0; j < n; j++, k++) {
        switch (rank) {
          case 5: ((TerrList) result).data[k] = d instanceof TerrList l ? l.data[j] : d; break;
          case 4: ((TerrString) result).data[k] = stringAt(d, j); break;
          case 3: ((TerrDouble) result).data[k] = doubleAt(d, j); break;
          case 2: ((TerrInteger) result).data[k] = intAt(d, j); break;
          case 1: ((TerrLogical) result).data[k] = logicalAt(d, j); break;
          default: ((TerrByte) result).data[k] = ((TerrByte) d).data[j];
        }
        if (named) {
          String arg = argNames.get(i);
          String name = nameAt(d, j);
          result.names[k] = arg == null ? name : n == 1 ? arg : name.isEmpty() ? arg + (j + 1) : arg + "." + name;
        }
      }
    }
    return result;
  }

  private static TerrData numeric(Object value) {
    if (!(value instanceof TerrDouble || value instanceof TerrInteger || value instanceof TerrLogical) || value instanceof TerrFactor) {
      throw new RError("non-numeric argument to binary operator");
    }
    return (TerrData) value;
  }

  /** + - * / with recycling; integer (and logical) operands give integers, but / gives doubles. */
  static Object arith(String op, Object left, Object right) {
    TerrData l = numeric(left);
    TerrData r = numeric(right);
    int nl = l.getLength();
    int nr = r.getLength();
    int n = nl == 0 || nr == 0 ? 0 : Math.max(nl, nr);
    if (!(l instanceof TerrDouble) && !(r instanceof TerrDouble) && !op.equals("/")) {
      int[] out = new int[n];
      for (int i = 0; i < n; i++) {
        int a = intAt(l, i % nl);
        int b = intAt(r, i % nr);
        long x = op.equals("+") ? (long) a + b : op.equals("-") ? (long) a - b : (long) a * b;
        // Overflow gives NA as in R, but without R's warning.
        out[i] = a == TerrInteger.NA || b == TerrInteger.NA || x > Integer.MAX_VALUE || x <= Integer.MIN_VALUE ? TerrInteger.NA : (int) x;
      }
      return new TerrInteger(out);
    }
    double[] out = new double[n];
    for (int i = 0; i < n; i++) {
      double a = doubleAt(l, i % nl);
      double b = doubleAt(r, i % nr);
      out[i] = TerrDouble.isTerrNA(a) || TerrDouble.isTerrNA(b) ? TerrDouble.NA
          : op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : a / b;
    }
    return new TerrDouble(out);
  }

  /** from:to, as integers when from is a whole number. */
  static Object range(Object from, Object to) {
    double a = number(from, "from");
    double b = number(to, "to");
    if (Double.isNaN(a) || Double.isNaN(b)) throw new RError("NA/NaN argument");
    int n = (int) (Math.floor(Math.abs(b - a) + 1e-10) + 1);
    int step = a <= b ? 1 : -1;
    if (a == Math.rint(a) && Math.abs(a) <= Integer.MAX_VALUE && Math.abs(a + step * (n - 1.0)) <= Integer.MAX_VALUE) {
      int[] out = new int[n];
      for (int i = 0; i < n; i++) out[i] = (int) a + step * i;
      return new TerrInteger(out);
    }
    double[] out = new double[n];
    for (int i = 0; i < n; i++) out[i] = a + step * i;
    return new TerrDouble(out);
  }

  /////////////////////////////////// printing ///////////////////////////////////

  /** A double with at most the given significant digits, fixed or scientific, whichever is shorter. */
  static String num(double d, int digits) {
    if (TerrDouble.isTerrNA(d)) return "NA";
    if (Double.isNaN(d)) return "NaN";
    if (Double.isInfinite(d)) return d > 0 ? "Inf" : "-Inf";
    if (d == 0) return "0";
    BigDecimal b = new BigDecimal(d).round(new MathContext(digits)).stripTrailingZeros();
    String fixed = new BigDecimal(d).setScale(Math.max(0, b.scale()), RoundingMode.HALF_EVEN).toPlainString();
    String mantissa = b.unscaledValue().abs().toString();
    int exponent = mantissa.length() - 1 - b.scale();
    String sci = (d < 0 ? "-" : "") + mantissa.charAt(0) + (mantissa.length() > 1 ? "." + mantissa.substring(1) : "")
        + (exponent < 0 ? "e-" : "e+") + (Math.abs(exponent) < 10 ? "0" : "") + Math.abs(exponent);
    return fixed.length() <= sci.length() ? fixed : sci;
  }

  /** Element i as print shows it (quote set) or as cat writes it. */
  static String item(TerrData d, int i, boolean quote) {
    if (d instanceof TerrFactor f) {
      int code = f.data[i];
      return code >= 1 && f.levels != null && code <= f.levels.getLength() ? f.levels.data[code - 1] : "<NA>";
    } else if (d instanceof TerrString s) {
      String x = s.data[i];
      if (x == null) return "NA";
      return quote ? "\"" + x.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\"" : x;
    } else if (d instanceof TerrDouble x) {
      return num(x.data[i], 7);
    } else if (d instanceof TerrInteger x) {
      return x.data[i] == TerrInteger.NA ? "NA" : Integer.toString(x.data[i]);
    } else if (d instanceof TerrLogical x) {
      return x.data[i] == TerrLogical.NA ? "NA" : x.data[i] != TerrLogical.FALSE ? "TRUE" : "FALSE";
    } else if (d instanceof TerrByte x) {
      return String.format("%02x", x.data[i] & 0xFF);
    }
    throw new RError("cannot print a " + d.getClass().getName());
  }

  /** The value as the console prints it, ending in a line break. */
  static String format(Object value) {
    StringBuilder out = new StringBuilder();
    format(out, value, "");
    return out.toString();
  }

  private static void format(StringBuilder out, Object value, String prefix) {
    if (value == null || value instanceof Builtin) {
      out.append(value == null ? "NULL" : value).append('\n');
      return;
    }
    TerrData d = (TerrData) value;
    int n = d.getLength();
    if (d instanceof TerrList l) {
      // A data frame with columns prints as a list, one $column block each, not as R's table of
      // rows.
      if (n == 0) out.append(d instanceof TerrDataFrame ? "data frame with 0 columns and 0 rows\n" : "list()\n");
      for (int i = 0; i < n; i++) {
        String tag = prefix + (nameAt(d, i).isEmpty() ? "[[" + (i + 1) + "]]" : "$" + nameAt(d, i));
        out.append(tag).append('\n');
        format(out, l.data[i], tag);
        out.append('\n');
      }
      return;
    }
    if (n == 0) {
      String[] empty = {"raw", "", "numeric", "factor", "integer", "", "logical", "character"};
      out.append(empty[d.getType().ordinal()]).append("(0)\n");
    }
    String[] items = new String[n];
    // Each element is formatted alone and unpadded, and names are ignored. So c(1, 2.5) prints [1]
    // 1 2.5 where R gives [1] 1.0 2.5, and a named vector prints no line of names.
    for (int i = 0; i < n; i++) items[i] = item(d, i, true);
    String widest = "[" + n + "]";
    for (int at = 0; at < n;) {
      StringBuilder line = new StringBuilder(String.format("%" + widest.length() + "s", "[" + (at + 1) + "]"));
      do {
        line.append(' ').append(items[at++]);
      } while (at < n && line.length() + 1 + items[at].length() <= 80);
      out.append(line).append('\n');
    }
    if (d instanceof TerrFactor f) {
      out.append("Levels:");
      for (int i = 0; f.levels != null && i < f.levels.getLength(); i++) out.append(' ').append(f.levels.data[i]);
      out.append('\n');
    }
  }

  /** The value's elements as text, one a line, as evaluateToString gives them. */
  static String toText(Object value) {
    if (value == null || value instanceof Builtin) return value == null ? "" : value.toString();
    TerrData d = (TerrData) value;
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < d.getLength(); i++) {
      if (i > 0) out.append('\n');
      out.append(d instanceof TerrList l ? toText(l.data[i]) : item(d, i, false));
    }
    return out.toString();
  }
}
