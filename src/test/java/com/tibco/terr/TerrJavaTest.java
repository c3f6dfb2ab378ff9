/*
 * Keeps one in-process engine for the tests of this package. engine() starts it on first use and
 * resets the static output buffer and input queue that its handlers use, so each test sees only
 * its own text and answers. A test that stops the engine leaves it stopped, and the next engine()
 * call starts it again.
 */
package com.tibco.terr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;

/** TerrJava in-process, on the engine stand-in that the build lays out under TERR_HOME. */
public class TerrJavaTest {
  static final StringBuffer output = new StringBuffer();
  /**
   * Lines queued for the engine's input requests; an empty queue answers with an empty string.
   */
  static final ConcurrentLinkedQueue<String> input = new ConcurrentLinkedQueue<String>();

  /** Starts the engine unless it runs, with output and input going through the two fields. */
  static void engine() throws Exception {
    TerrJava.setOutputHandler((s, isPrompt) -> output.append(s));
    TerrJava.setInputHandler(() -> input.isEmpty() ? "" : input.poll());
    if (!TerrJava.isEngineRunning()) {
      TerrJava.startEngine("--quiet\n");
    }
    // Clearing after the start drops startup text and anything left over from earlier tests.
    output.setLength(0);
    input.clear();
  }

  @Test
  public void session() throws Exception {
    engine();
    TerrJava.stopEngine();
    assertFalse(TerrJava.isEngineRunning());
    // A restart after a stop works, and the option given at start shows up in
    // getCurrentParameters.
    TerrJava.startEngine("--quiet\n");
    assertTrue(TerrJava.isEngineRunning());
    assertTrue(TerrJava.getCurrentParameters().contains("--quiet"));
    try {
      TerrJava.startEngine();
      fail("second start");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("error creating TERR engine ("));
    }
    TerrJava.stopEngine();
    assertFalse(TerrJava.isEngineRunning());
  }

  @Test
  public void evaluation() throws Exception {
    engine();
    assertEquals("", TerrJava.engineExecute("x <- c(1, 2.5, NA) * 2", false));
    // Each element goes on its own line: 1*2, 2.5*2 and NA*2 give 2, 5 and NA.
    assertEquals("2\n5\nNA", TerrJava.evaluateToString("x"));
    // An unclosed call and an unclosed string count as incomplete input, not as errors, while bad
    // syntax and an unknown name each get a status of their own.
    assertEquals("IncompleteExpression", TerrJava.evaluateInteractive("f("));
    assertEquals("IncompleteString", TerrJava.evaluateInteractive("'ab"));
    assertEquals("ParserError", TerrJava.evaluateInteractive("1 +* 2"));
    assertEquals("EvaluationError", TerrJava.evaluateInteractive("y"));
    assertTrue(TerrJava.getLastErrorMessage().contains("'y'"));
    assertEquals("Success", TerrJava.evaluateInteractive("cat(1:3, sep='-')"));
    assertEquals("1-2-3", output.toString());

    // readline takes the queued line and prints its prompt through the output handler.
    input.add("Bob");
    assertEquals("Bob", TerrJava.evaluateToString("readline('name? ')"));
    assertTrue(output.toString().endsWith("name? "));
  }

  @Test
  public void interruptEndsSleep() throws Exception {
    engine();
    // After half a second another thread interrupts, so the call must return error text within 10
    // seconds, and the engine must still run the next command.
    Thread interrupter = new Thread(() -> {
      try {
        Thread.sleep(500);
        TerrJava.interrupt();
      } catch (Exception e) {
      }
    });
    interrupter.start();
    long start = System.currentTimeMillis();
    String error = TerrJava.engineExecute("Sys.sleep(30)", false);
    assertTrue(System.currentTimeMillis() - start < 10000);
    assertFalse(error.isEmpty());
    assertEquals("", TerrJava.engineExecute("z <- 1", false));
  }

  @Test
  public void variables() throws Exception {
    engine();
    TerrData[] values = {
        new TerrDouble(new double[] {1.5, TerrDouble.NA}),
        new TerrString(new String[] {"a", null}),
        TerrFactor.create(new String[] {"b", "a"}),
        new TerrDataFrame(new String[] {"n"}, new TerrData[] {new TerrInteger(new int[] {1, 2})})};
    for (TerrData value : values) {
      TerrJava.setVariable("v", value);
      // In-process, getVariable hands back the very object that setVariable stored.
      assertSame(value, TerrJava.getVariable("v"));
    }
    TerrJava.setVariable("v", new TerrInteger(new int[] {1, TerrInteger.NA, 3}));
    assertEquals("", TerrJava.engineExecute("w <- v * 2", false));
    double[] w = ((TerrDouble) TerrJava.getVariable("w")).data;
    assertArrayEquals(new double[] {2, TerrDouble.NA, 6}, w, 0);
    // The array comparison treats every NaN as equal, so this checks that the element is NA and
    // not some other NaN.
    assertTrue(TerrDouble.isTerrNA(w[1]));
    assertNull(TerrJava.getVariable("no_such_variable"));
  }

  @Test
  public void consoleLoop() throws Exception {
    engine();
    // "x *" is incomplete, so the loop prompts for more and "2" completes it. The error is
    // printed, and q() ends the loop, which the test checks in that order.
    for (String line : new String[] {"x <- 1:3", "x *", "2", "stop('boom')", "q()"}) input.add(line);
    TerrJava.runConsoleLoop();
    String text = output.toString();
    int continued = text.indexOf("> + ");
    int result = text.indexOf("[1] 2 4 6\n");
    int error = text.indexOf("Error: boom\n");
    assertTrue(text, continued >= 0 && continued < result && result < error);
  }

  /** Runs a console's main on lines piped in all at once, and returns what it printed. */
  static String pipedConsole(Runnable main) throws Exception {
    // Both streams are restored in finally even if main throws, and the text is read and written
    // as UTF-8.
    InputStream savedIn = System.in;
    PrintStream savedOut = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream("x <- 1:3\nx * 2\n".getBytes("UTF-8")));
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      main.run();
    } finally {
      System.setIn(savedIn);
      System.setOut(savedOut);
    }
    return out.toString("UTF-8");
  }

  @Test
  public void consoleMainReadsPipedLinesToTheEnd() throws Exception {
    // main starts its own engine, so any running one is stopped first. With no q() in the input,
    // the loop ends when the piped lines run out.
    if (TerrJava.isEngineRunning()) {
      TerrJava.stopEngine();
    }
    String text = pipedConsole(() -> TerrJava.main(new String[] {"--quiet"}));
    assertTrue(text, text.contains("[1] 2 4 6\n") && text.endsWith("**** finished console loop ****\n"));
  }
}
