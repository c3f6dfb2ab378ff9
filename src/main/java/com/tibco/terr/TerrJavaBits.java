/*
 * Decides whether the running JVM is 64-bit: on Windows it is 32-bit when the data model property
 * is "32" or the architecture is "x86", and every other OS counts as 64-bit.
 */
package com.tibco.terr;

public class TerrJavaBits {

    public static boolean is64BitJava() {
      if(System.getProperty("os.name").toLowerCase().contains("windows")){
         // The empty default means a missing property falls through to the architecture check.
         String arch = System.getProperty("sun.arch.data.model", "");
         if (arch.equals("32") || System.getProperty("os.arch", "").equals("x86"))
           return false;
         else
           return true;
      }
      // for non-windows assume 64 bit
      return true;
    }

    public static String getJavaBitString() {
      return is64BitJava() ? "64" : "32";
    }

    /**
     * Prints "64" or "32".
     */
    public static void main(String[] args) {
      System.out.println(getJavaBitString());
    }

}
