/*
 * Stand-in for the engine: the parser of the plain subset of R that the stand-in evaluates.
 * Literals, names (also pkg::name and pkg:::name), <- and =, { }, ( ), + - * / :, unary minus,
 * calls with positional and name=value arguments (also on the result of a call), and $.
 */
package enginestub;

import java.util.ArrayList;
import java.util.List;

import com.tibco.terr.TerrData;
import com.tibco.terr.TerrDouble;
import com.tibco.terr.TerrInteger;
import com.tibco.terr.TerrLogical;
import com.tibco.terr.TerrString;

final class Parser {
  /** The input ends inside a string ("IncompleteString") or an expression ("IncompleteExpression"). */
  static final class Incomplete extends RuntimeException {
    final String status;

    Incomplete(String status) {
      super(status);
      this.status = status;
    }
  }

  static final class SyntaxError extends RuntimeException {
    SyntaxError(String message) {
      super(message);
    }
  }

  abstract static class Node {
  }

  static final class Const extends Node {
    final TerrData value;

    Const(TerrData value) {
      this.value = value;
    }
  }

  static final class Name extends Node {
    final String name;

    Name(String name) {
      this.name = name;
    }
  }

  static final class Call extends Node {
    final Node function;
    final List<String> argNames = new ArrayList<String>();
    final List<Node> args = new ArrayList<Node>();

    Call(Node function) {
      this.function = function;
    }
  }

  static final class Assign extends Node {
    final String name;
    final Node value;

    Assign(String name, Node value) {
      this.name = name;
      this.value = value;
    }
  }

  static final class Block extends Node {
    final List<Node> body = new ArrayList<Node>();
  }

  static final class Paren extends Node {
    final Node inner;

    Paren(Node inner) {
      this.inner = inner;
    }
  }

  static final class Binary extends Node {
    final String op;
    final Node left;
    final Node right;

    Binary(String op, Node left, Node right) {
      this.op = op;
      this.left = left;
      this.right = right;
    }
  }

  static final class Unary extends Node {
    final String op;
    final Node operand;

    Unary(String op, Node operand) {
      this.op = op;
      this.operand = operand;
    }
  }

  static final class Dollar extends Node {
    final Node object;
    final String name;

    Dollar(Node object, String name) {
      this.object = object;
      this.name = name;
    }
  }

  /////////////////////////////////// tokens ///////////////////////////////////

  /** kind: 'n' number, 's' string, 'i' name, 'o' operator, '\n' newline, 'e' end. */
  private static final class Token {
    final char kind;
    final String text;
    final TerrData value;

    Token(char kind, String text, TerrData value) {
      this.kind = kind;
      this.text = text;
      this.value = value;
    }

    boolean is(String op) {
      return kind == 'o' && text.equals(op);
    }
  }

  /**
   * The comparison and logical operators, and ^ and %, are split into tokens, but no grammar rule
   * below takes them, so an input such as a == b fails with "unexpected '=='", whereas R parses
   * them.
   */
  private static final String[] OPERATORS = {":::", "::", "<-", "==", "!=", "<=", ">=", "&&", "||"};

  private final List<Token> m_tokens = new ArrayList<Token>();
  private int m_pos = 0;
  /** Above 0 inside ( ), where line breaks do not end an expression. */
  private int m_nesting = 0;

  Parser(String text) {
    tokenize(text == null ? "" : text);
  }

  private void tokenize(String s) {
    int i = 0;
    int n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\t' || c == '\r' || c == '\f') {
        i++;
      } else if (c == '\n') {
        m_tokens.add(new Token('\n', "\n", null));
        i++;
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
        i = number(s, i);
      } else if (Character.isLetter(c) || c == '.') {
        int start = i;
        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '_')) i++;
        m_tokens.add(new Token('i', s.substring(start, i), null));
      } else if (c == '"' || c == '\'') {
        i = string(s, i);
      } else {
        String op = String.valueOf(c);
        for (String candidate : OPERATORS) {
          if (s.startsWith(candidate, i)) {
            op = candidate;
            break;
          }
        }
        // The backtick is not in this list, so a backtick-quoted name raises "unexpected input",
        // unlike R, which accepts it as a name.
        if ("+-*/:(){},;=$^<>!&|[]@~?%".indexOf(c) < 0) {
          throw new SyntaxError("unexpected input");
        }
        m_tokens.add(new Token('o', op, null));
        i += op.length();
      }
    }
    m_tokens.add(new Token('e', "", null));
  }

  private int number(String s, int i) {
    int start = i;
    int n = s.length();
    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
    if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
      int e = i + 1;
      if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-')) e++;
      if (e < n && Character.isDigit(s.charAt(e))) {
        i = e;
        while (i < n && Character.isDigit(s.charAt(i))) i++;
      }
    }
    String text = s.substring(start, i);
    double d;
    try {
      d = Double.parseDouble(text);
    } catch (NumberFormatException e) {
      throw new SyntaxError("unexpected numeric constant");
    }
    TerrData value = new TerrDouble(d);
    if (i < n && s.charAt(i) == 'L') {
      i++;
      if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
        value = new TerrInteger((int) d);
      }
    }
    m_tokens.add(new Token('n', text, value));
    return i;
  }

  private int string(String s, int i) {
    char quote = s.charAt(i++);
    StringBuilder out = new StringBuilder();
    while (true) {
      if (i >= s.length()) {
        throw new Incomplete("IncompleteString");
      }
      char c = s.charAt(i++);
      if (c == quote) {
        break;
      }
      if (c != '\\') {
        out.append(c);
        continue;
      }
      if (i >= s.length()) {
        throw new Incomplete("IncompleteString");
      }
      char e = s.charAt(i++);
      switch (e) {
        case 'n': out.append('\n'); break;
        case 't': out.append('\t'); break;
        case '\\': case '"': case '\'': out.append(e); break;
        case 'u': case 'U': {
          boolean braced = i < s.length() && s.charAt(i) == '{';
          if (braced) i++;
          int start = i;
          int max = e == 'u' ? 4 : 8;
          while (i < s.length() && i - start < max && Character.digit(s.charAt(i), 16) >= 0) i++;
          if (i == start || (braced && (i >= s.length() || s.charAt(i) != '}'))) {
            if (i >= s.length()) throw new Incomplete("IncompleteString");
            throw new SyntaxError("invalid \\" + e + "{xxxx} sequence");
          }
          out.appendCodePoint(Integer.parseInt(s.substring(start, i), 16));
          if (braced) i++;
          break;
        }
        default:
          throw new SyntaxError("'\\" + e + "' is an unrecognized escape in character string");
      }
    }
    m_tokens.add(new Token('s', out.toString(), new TerrString(out.toString())));
    return i;
  }

  /////////////////////////////////// grammar ///////////////////////////////////

  private Token peek() {
    if (m_nesting > 0) skipNewlines();
    return m_tokens.get(m_pos);
  }

  private Token next() {
    Token t = peek();
    m_pos++;
    return t;
  }

  private void skipNewlines() {
    while (m_tokens.get(m_pos).kind == '\n') m_pos++;
  }

  private static SyntaxError unexpected(Token t) {
    switch (t.kind) {
      case 'n': return new SyntaxError("unexpected numeric constant");
      case 's': return new SyntaxError("unexpected string constant");
      case 'i': return new SyntaxError("unexpected symbol");
      case '\n': return new SyntaxError("unexpected newline");
      default: return new SyntaxError("unexpected '" + t.text + "'");
    }
  }

  /** The statements of the whole input. */
  List<Node> parseProgram() {
    List<Node> program = new ArrayList<Node>();
    while (true) {
      Token t = m_tokens.get(m_pos);
      if (t.kind == '\n' || t.is(";")) {
        m_pos++;
        continue;
      }
      if (t.kind == 'e') {
        return program;
      }
      program.add(parseExpression());
      t = m_tokens.get(m_pos);
      if (t.kind != '\n' && t.kind != 'e' && !t.is(";")) {
        throw unexpected(t);
      }
    }
  }

  private Node parseExpression() {
    Node left = parseSum();
    Token t = peek();
    if (t.is("<-") || t.is("=")) {
      next();
      skipNewlines();
      Node value = parseExpression();
      if (left instanceof Name) {
        return new Assign(((Name) left).name, value);
      }
      if (left instanceof Const && ((Const) left).value instanceof TerrString) {
        return new Assign(((TerrString) ((Const) left).value).data[0], value);
      }
      // Targets such as names(x) are refused here, whereas R accepts replacement calls on the left
      // of <-; the right-pointing -> is not parsed either.
      throw new SyntaxError("invalid assignment target");
    }
    return left;
  }

  private Node parseSum() {
    Node left = parseProduct();
    while (peek().is("+") || peek().is("-")) {
      String op = next().text;
      skipNewlines();
      left = new Binary(op, left, parseProduct());
    }
    return left;
  }

  private Node parseProduct() {
    Node left = parseRange();
    while (peek().is("*") || peek().is("/")) {
      String op = next().text;
      skipNewlines();
      left = new Binary(op, left, parseRange());
    }
    return left;
  }

  private Node parseRange() {
    Node left = parseUnary();
    while (peek().is(":")) {
      next();
      skipNewlines();
      left = new Binary(":", left, parseUnary());
    }
    return left;
  }

  private Node parseUnary() {
    if (peek().is("-") || peek().is("+")) {
      String op = next().text;
      skipNewlines();
      return new Unary(op, parseUnary());
    }
    return parsePostfix();
  }

  private Node parsePostfix() {
    Node node = parsePrimary();
    while (true) {
      if (peek().is("(")) {
        next();
        node = parseArguments(new Call(node));
      } else if (peek().is("$")) {
        next();
        Token name = next();
        if (name.kind == 'e') throw new Incomplete("IncompleteExpression");
        if (name.kind != 'i' && name.kind != 's') throw unexpected(name);
        node = new Dollar(node, name.text);
      } else {
        return node;
      }
    }
  }

  private Node parseArguments(Call call) {
    m_nesting++;
    if (peek().is(")")) {
      next();
      m_nesting--;
      return call;
    }
    while (true) {
      Token t = peek();
      if (t.kind == 'e') throw new Incomplete("IncompleteExpression");
      Token after = m_tokens.get(m_pos + 1);
      String name = null;
      if ((t.kind == 'i' || t.kind == 's') && after.is("=")) {
        name = t.text;
        m_pos += 2;
      }
      call.argNames.add(name);
      call.args.add(parseExpression());
      t = next();
      if (t.is(")")) {
        break;
      } else if (t.kind == 'e') {
        throw new Incomplete("IncompleteExpression");
      } else if (!t.is(",")) {
        throw unexpected(t);
      }
    }
    m_nesting--;
    return call;
  }

  private Node parsePrimary() {
    Token t = next();
    switch (t.kind) {
      case 'e':
        throw new Incomplete("IncompleteExpression");
      case 'n':
      case 's':
        return new Const(t.value);
      case 'i':
        // Only these four words are constants here. if, function, for and while come out as
        // ordinary names, unlike R, which parses them as language constructs.
        switch (t.text) {
          case "TRUE": return new Const(new TerrLogical(TerrLogical.TRUE));
          case "FALSE": return new Const(new TerrLogical(TerrLogical.FALSE));
          case "NA": return new Const(new TerrLogical(TerrLogical.NA));
          case "NULL": return new Const(null);
          default:
        }
        // The package part is dropped, and pkg::name gives the same plain Name as name. In R it
        // looks the name up in that package's namespace.
        if (peek().is("::") || peek().is(":::")) {
          next();
          Token name = next();
          if (name.kind == 'e') throw new Incomplete("IncompleteExpression");
          if (name.kind != 'i' && name.kind != 's') throw unexpected(name);
          return new Name(name.text);
        }
        return new Name(t.text);
      default:
    }
    if (t.is("(")) {
      m_nesting++;
      Node inner = parseExpression();
      Token close = next();
      if (close.kind == 'e') throw new Incomplete("IncompleteExpression");
      if (!close.is(")")) throw unexpected(close);
      m_nesting--;
      return new Paren(inner);
    }
    if (t.is("{")) {
      int nesting = m_nesting;
      m_nesting = 0;
      Block block = new Block();
      while (true) {
        Token s = m_tokens.get(m_pos);
        if (s.kind == '\n' || s.is(";")) {
          m_pos++;
        } else if (s.is("}")) {
          m_pos++;
          break;
        } else if (s.kind == 'e') {
          throw new Incomplete("IncompleteExpression");
        } else {
          block.body.add(parseExpression());
          s = m_tokens.get(m_pos);
          if (s.kind != '\n' && !s.is(";") && !s.is("}") && s.kind != 'e') throw unexpected(s);
        }
      }
      m_nesting = nesting;
      return block;
    }
    throw unexpected(t);
  }
}
