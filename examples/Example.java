/*
 * Uses TerrJava's static methods on one engine, so the variable and execute calls work only
 * between startEngine and stopEngine.
 */
import java.util.Arrays;

import com.tibco.terr.TerrData;
import com.tibco.terr.TerrDataFrame;
import com.tibco.terr.TerrDouble;
import com.tibco.terr.TerrInteger;
import com.tibco.terr.TerrJava;

/**
 * Starts the engine, hands it a data frame, computes a column from it in R, gets the result
 * back and stops. With TERR_HOME set: java -cp target/terr-java.jar examples/Example.java
 */
public class Example {
  public static void main(String[] args) throws Exception {
    TerrJava.startEngine();
    TerrDataFrame sales = new TerrDataFrame(new String[] {"price", "qty"}, new TerrData[] {
        new TerrDouble(new double[] {2.5, 4, 10}), new TerrInteger(new int[] {4, 2, 1})});
    TerrJava.setVariable("sales", sales);
    // Failure comes back as error text, empty on success, rather than as an exception, hence the
    // check that follows.
    String error = TerrJava.engineExecute("revenue <- sales$price * sales$qty", false);
    if (!error.isEmpty()) throw new Exception(error);
    // A double times an integer yields a double vector, so the cast holds: 2.5*4, 4*2 and 10*1
    // print as [10.0, 8.0, 10.0].
    TerrDouble revenue = (TerrDouble) TerrJava.getVariable("revenue");
    System.out.println("revenue: " + Arrays.toString(revenue.data));
    TerrJava.stopEngine();
  }
}
