/*
 * Calls Java from R code on the in-process engine that TerrJavaTest.engine starts. The tests check
 * how a method or overload is chosen, how Java results come back as R values, and that Java code
 * can call back into the engine while it is evaluating. Printed text is read from TerrJavaTest's
 * shared buffer.
 */
package com.tibco.terr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/** Java called from the engine through TerrJava's helpers: .JavaMethod, .JavaNew and .JavaField. */
public class JavaCallTest {
  /**
   * With an empty signature, the pick overloads show which one is chosen for a string argument,
   * and the test expects the String one.
   */
  public static String pick(Object o) {
    return "object";
  }

  public static String pick(String s) {
    return "string";
  }

  /**
   * For two strings neither tie overload is more specific than the other, and the test expects the
   * Object, String one to be picked.
   */
  public static String tie(String a, Object b) {
    return "string-object";
  }

  public static String tie(Object a, String b) {
    return "object-string";
  }

  /**
   * Asserts the "Success" status, using the last error message as the failure text, and returns
   * only what this one command printed.
   */
  private static String interactive(String command) throws Exception {
    TerrJavaTest.output.setLength(0);
    String status = TerrJava.evaluateInteractive(command);
    assertEquals(TerrJava.getLastErrorMessage(), "Success", status);
    return TerrJavaTest.output.toString();
  }

  @Test
  public void methodWithSignature() throws Exception {
    TerrJavaTest.engine();
    // The signature is a JVM descriptor, here two doubles to a double, and class names work with
    // either dots or slashes.
    assertEquals("1024", TerrJava.evaluateToString(".JavaMethod('com.tibco.terr.TerrJava','testPow','(DD)D',2,10)"));
    assertEquals("[1] \"1\" NA\n",
        interactive(".JavaMethod('com/tibco/terr/TerrJava','TestJavaMethodOutStringArray','([I)[Ljava/lang/String;',c(1L, -2L))"));
    // A Java exception becomes the EvaluationError status, and the exception's class is named in
    // the last error message.
    assertEquals("EvaluationError",
        TerrJava.evaluateInteractive(".JavaMethod('com/tibco/terr/TerrJava','TestJavaMethodInString','(Ljava/lang/String;)I','x')"));
    assertTrue(TerrJava.getLastErrorMessage().contains("NumberFormatException"));
  }

  @Test
  public void methodPickedByArgumentClasses() throws Exception {
    TerrJavaTest.engine();
    assertEquals("string", TerrJava.evaluateToString(".JavaMethod('com.tibco.terr.JavaCallTest','pick','','x')"));
    assertEquals("object-string", TerrJava.evaluateToString(".JavaMethod('com.tibco.terr.JavaCallTest','tie','','a','b')"));
  }

  @Test
  public void constructorsAndTerrDataResults() throws Exception {
    TerrJavaTest.engine();
    assertEquals("[1] 1 2\n", interactive(".JavaNew('com/tibco/terr/TerrDouble', c(1, 2))"));
    assertEquals("[1] b a b\nLevels: a b\n", interactive(".JavaMethod('com/tibco/terr/TerrFactor','create','',c('b','a','b'))"));
  }

  @Test
  public void staticFields() throws Exception {
    TerrJavaTest.engine();
    assertEquals("[1] NA\n", interactive(".JavaField('com/tibco/terr/TerrInteger','NA')"));
    // Given a third argument, .JavaField sets the static field and prints nothing, and the new
    // value is then read from Java.
    assertEquals("", interactive(".JavaField('com/tibco/terr/LocalParallelEngine','m_testInt',4321L)"));
    assertEquals(4321, LocalParallelEngine.m_testInt);
  }

  @Test
  public void attachedClassPath() throws Exception {
    TerrJavaTest.engine();
    File dir = Files.createTempDirectory("attached").toFile();
    File source = new File(dir, "AttachedAnswer.java");
    Files.write(source.toPath(), "public class AttachedAnswer { public static int answer() { return 42; } }".getBytes("UTF-8"));
    // The compiler returns 0 on success, which puts the class file in a directory the engine does
    // not search yet.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
    try {
      TerrJava.getClassForName("AttachedAnswer");
      fail("found before attachClassPath");
    } catch (ClassNotFoundException expected) {
    }
    // The class is found by its plain name only after the directory is attached.
    TerrJava.attachClassPath(new String[] {dir.getPath()});
    assertEquals("42", TerrJava.evaluateToString(".JavaMethod('AttachedAnswer','answer','()I')"));
  }

  @Test
  public void javaCallingBackIntoTheEngine() throws Exception {
    TerrJavaTest.engine();
    TerrJava.setVariable("from", new TerrString("copied"));
    assertEquals("", TerrJava.engineExecute(
        ".JavaMethod('com/tibco/terr/TerrJava','testGetSetVariable','(Ljava/lang/String;Ljava/lang/String;)V','from','to')", false));
    assertArrayEquals(new String[] {"copied"}, ((TerrString) TerrJava.getVariable("to")).data);
    // evaluateToString puts each element on its own line, so three lines mean three longs came
    // back.
    assertEquals(3, TerrJava.evaluateToString(".JavaMethod('com/tibco/terr/TerrJava','getJavaMemory','()[J')").split("\n").length);
  }
}
