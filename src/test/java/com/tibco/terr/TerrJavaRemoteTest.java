/*
 * Sets up one TerrJavaRemote once for the class, before startEngine. Its home comes from
 * TERR_HOME, an output handler appends to a shared buffer, and an input handler always answers
 * "Ann". The tests then use the same calls as in-process TerrJava against an engine in another
 * JVM, which is stopped at the end.
 */
package com.tibco.terr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine in a child JVM (LocalParallelEngine on the stand-in), driven through TerrJavaRemote. */
public class TerrJavaRemoteTest {
  private static final StringBuffer output = new StringBuffer();
  private static TerrJavaRemote terr;

  @BeforeClass
  public static void start() throws Exception {
    terr = new TerrJavaRemote();
    terr.setTerrHome(System.getenv("TERR_HOME"));
    terr.setOutputHandler((s, finished) -> output.append(s));
    terr.setInputHandler(() -> "Ann");
    terr.startEngine();
  }

  @AfterClass
  public static void stop() throws Exception {
    terr.stopEngine();
    assertFalse(terr.isEngineRunning());
  }

  @Test
  public void evaluation() throws Exception {
    assertEquals("2", terr.evaluateToString("1+1"));
    // Clearing the buffer leaves only this evaluation's printed output to compare.
    output.setLength(0);
    assertEquals("Success", terr.evaluateInteractive("c(1, 2.5)"));
    assertEquals("[1] 1 2.5\n", output.toString());
    // The returned error text and getLastErrorMessage must agree.
    assertEquals("Error: boom", terr.engineExecute("stop('boom')", false));
    assertEquals("Error: boom", terr.getLastErrorMessage());
    assertEquals("Ann", terr.evaluateToString("readline('name? ')"));
  }

  @Test
  public void variablesTravelInChunks() throws Exception {
    terr.setVariable("v", new TerrDouble(new String[] {"a", "b"}, new double[] {1.5, TerrDouble.NA}));
    assertEquals("", terr.engineExecute("w <- v * 2", false));
    // The NA stays NA after doubling, and v keeps its names on the way out and back.
    assertArrayEquals(new double[] {3, TerrDouble.NA}, ((TerrDouble) terr.getVariable("w")).data, 0);
    assertArrayEquals(new String[] {"a", "b"}, terr.getVariable("v").names);

    double[] column = new double[3000];
    for (int i = 0; i < column.length; i++) column[i] = i / 4.0;
    // The one-element string column is recycled to the 3000 rows of the double column.
    terr.setVariable("df", new TerrDataFrame(new String[] {"x", "y"}, new TerrData[] {new TerrDouble(column), new TerrString("s")}));
    TerrDataFrame df = (TerrDataFrame) terr.getVariable("df");
    assertArrayEquals(new String[] {"x", "y"}, df.names);
    assertArrayEquals(column, ((TerrDouble) df.data[0]).data, 0);
    assertEquals(3000, df.data[1].getLength());

    // Unlike in-process TerrJava, which returns null here, the remote getVariable throws, and the
    // next evaluation shows the engine still works.
    try {
      terr.getVariable("no_such_variable");
      fail("unknown variable");
    } catch (Exception expected) {
    }
    assertEquals("4", terr.evaluateToString("2+2"));
  }

  @Test
  public void interruptEndsSleep() throws Exception {
    // A second thread interrupts after one second, so the sleep must end early with error text, in
    // well under 15 seconds.
    new Thread(() -> {
      try {
        Thread.sleep(1000);
        terr.interrupt();
      } catch (Exception e) {
      }
    }).start();
    long start = System.currentTimeMillis();
    assertFalse(terr.engineExecute("Sys.sleep(30)", false).isEmpty());
    assertTrue(System.currentTimeMillis() - start < 15000);
  }

  @Test
  public void consoleMainReadsPipedLinesToTheEnd() throws Exception {
    String text = TerrJavaTest.pipedConsole(() -> TerrJavaRemote.main(new String[0]));
    assertTrue(text, text.contains("[1] 2 4 6\n") && text.endsWith("**** finished console loop ****\n"));
  }

  @Test
  public void homeWithoutEngineLibraryFails() throws Exception {
    File home = Files.createTempDirectory("terr_home").toFile();
    File jar = new File(home, "library/terrJava/java/terrJava.jar");
    jar.getParentFile().mkdirs();
    // The temporary home holds only a copy of the jar, so startEngine must fail with a message
    // naming libengine.so.
    Files.copy(new File(System.getenv("TERR_HOME"), "library/terrJava/java/terrJava.jar").toPath(), jar.toPath());
    TerrJavaRemote other = new TerrJavaRemote();
    other.setTerrHome(home.getPath());
    try {
      other.startEngine();
      fail("started without lib/libengine.so");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("libengine.so"));
    }
  }
}
