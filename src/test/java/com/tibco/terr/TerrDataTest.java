/*
 * Checks the TerrData types in Java alone, without an engine: length and NA rules, factor
 * creation, and round trips through writeToTerrFormat and readFromTerrFormat, including hand-built
 * and damaged streams. roundTrip returns a newly read object, so assertions compare contents.
 */
package com.tibco.terr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class TerrDataTest {

  private static TerrData roundTrip(TerrData data) throws Exception {
    return TerrData.readFromTerrFormat(TerrData.writeToTerrFormat(data));
  }

  @Test
  public void factorCreateSortsLevelsAndCodesMissingAsZero() {
    // Levels come out sorted, and codes are 1-based positions in them, with 0 for null: b is 2 and
    // a is 1.
    TerrFactor f = TerrFactor.create(new String[] {"b", "a", null, "a"});
    assertArrayEquals(new String[] {"a", "b"}, f.levels.data);
    assertArrayEquals(new int[] {2, 1, 0, 1}, f.data);
  }

  @Test
  public void lengthRules() {
    TerrDouble d = new TerrDouble(new double[] {1, 2, 3, 4, 5});
    // A length inside the array shortens the vector, while one past the end (7 of 5) or a negative
    // one (-1) falls back to the array's 5.
    d.length = 2;
    assertEquals(2, d.getLength());
    d.length = 7;
    assertEquals(5, d.getLength());
    d.length = -1;
    assertEquals(5, d.getLength());

    // Null names and a null column are allowed, and the longest remaining column, 5, sets the
    // frame's length.
    TerrDataFrame df = new TerrDataFrame(null, new TerrData[] {new TerrDouble(new double[3]), null, new TerrInteger(new int[5])});
    assertEquals(5, df.getMaxColumnLength());
  }

  @Test
  public void naAndNaNAreToldApart() {
    // isTerrNA and isTerrNaN each accept only their own value, so NA and a plain NaN stay
    // distinct. Booleans map to the TRUE and FALSE byte codes.
    assertTrue(TerrDouble.isTerrNA(TerrDouble.NA));
    assertFalse(TerrDouble.isTerrNaN(TerrDouble.NA));
    assertFalse(TerrDouble.isTerrNA(Double.NaN));
    assertTrue(TerrDouble.isTerrNaN(Double.NaN));
    assertArrayEquals(new byte[] {TerrLogical.TRUE, TerrLogical.FALSE}, new TerrLogical(new boolean[] {true, false}).data);
  }

  @Test
  public void vectorsComeBackWithValuesAndNames() throws Exception {
    // 0xF0 is held as a negative byte and must come back unchanged, together with the names.
    TerrByte b = (TerrByte) roundTrip(new TerrByte(new String[] {"x", "y"}, new byte[] {1, (byte) 0xF0}));
    assertArrayEquals(new byte[] {1, (byte) 0xF0}, b.data);
    assertArrayEquals(new String[] {"x", "y"}, b.names);

    TerrLogical l = (TerrLogical) roundTrip(new TerrLogical(new byte[] {TerrLogical.TRUE, TerrLogical.NA}));
    assertArrayEquals(new byte[] {TerrLogical.TRUE, TerrLogical.NA}, l.data);
    assertNull(l.names);

    TerrInteger i = (TerrInteger) roundTrip(new TerrInteger(new String[] {"a", null}, new int[] {-7, TerrInteger.NA}));
    assertArrayEquals(new int[] {-7, TerrInteger.NA}, i.data);
    // A null name reads back as the empty string, while the integer NA is kept.
    assertArrayEquals(new String[] {"a", ""}, i.names);

    TerrDouble d = (TerrDouble) roundTrip(new TerrDouble(new double[] {2.5, TerrDouble.NA, Double.NaN}));
    assertEquals(2.5, d.data[0], 0);
    assertTrue(TerrDouble.isTerrNA(d.data[1]));
    assertTrue(TerrDouble.isTerrNaN(d.data[2]));

    char[] longChars = new char[200];
    Arrays.fill(longChars, 'z');
    // A null element, non-ASCII characters and a 200-character string must each be restored
    // exactly.
    String[] strings = {null, "gr\u00fc\u00dfe \u20ac", new String(longChars)};
    TerrString s = (TerrString) roundTrip(new TerrString(strings));
    assertArrayEquals(strings, s.data);

    double[] many = new double[20000];
    for (int k = 0; k < many.length; k++) many[k] = k;
    assertArrayEquals(many, ((TerrDouble) roundTrip(new TerrDouble(many))).data, 0);
  }

  @Test
  public void listsFactorsAndDataFramesComeBack() throws Exception {
    TerrList inner = new TerrList(new String[] {"n"}, new TerrData[] {new TerrInteger(3)});
    // A null list element and a nested named list both survive the round trip.
    TerrList list = (TerrList) roundTrip(new TerrList(new String[] {"a", "b"}, new TerrData[] {null, inner}));
    assertArrayEquals(new String[] {"a", "b"}, list.names);
    assertNull(list.data[0]);
    TerrList back = (TerrList) list.data[1];
    assertArrayEquals(new String[] {"n"}, back.names);
    assertArrayEquals(new int[] {3}, ((TerrInteger) back.data[0]).data);

    TerrFactor f = (TerrFactor) roundTrip(TerrFactor.create(new String[] {"b", "a", "b"}));
    assertEquals(TerrData.Type.FACTOR, f.getType());
    assertArrayEquals(new int[] {2, 1, 2}, f.data);
    assertArrayEquals(new String[] {"a", "b"}, f.levels.data);

    TerrDataFrame df = new TerrDataFrame(null, new TerrData[] {
        new TerrDouble(new double[] {1, 2, 3, 4}), new TerrString(new String[] {"p", "q"})});
    TerrDataFrame dfBack = (TerrDataFrame) roundTrip(df);
    // An unnamed frame reads back with the names X1 and X2, and the two-row string column is
    // recycled to four rows: p, q becomes p, q, p, q.
    assertArrayEquals(new String[] {"X1", "X2"}, dfBack.names);
    assertEquals(4, dfBack.getMaxColumnLength());
    assertArrayEquals(new String[] {"p", "q", "p", "q"}, ((TerrString) dfBack.data[1]).data);

    byte[] bytes = TerrData.writeToTerrFormat(df);
    // testSerialize must return exactly the bytes it was given.
    assertArrayEquals(bytes, TerrData.testSerialize(bytes));
  }

  @Test
  public void lengthFieldBoundsWhatIsWritten() throws Exception {
    TerrByte b = new TerrByte(new byte[] {1, 2, 3});
    // The length field, not the array size, bounds what is written, so 2 of 3 bytes and 1 of 3
    // logicals come back.
    b.length = 2;
    TerrLogical l = new TerrLogical(new byte[] {TerrLogical.TRUE, TerrLogical.NA, TerrLogical.FALSE});
    l.length = 1;
    TerrList list = (TerrList) roundTrip(new TerrList(new TerrData[] {b, l, new TerrInteger(5)}));
    assertArrayEquals(new byte[] {1, 2}, ((TerrByte) list.data[0]).data);
    assertArrayEquals(new byte[] {TerrLogical.TRUE}, ((TerrLogical) list.data[1]).data);
    assertArrayEquals(new int[] {5}, ((TerrInteger) list.data[2]).data);
  }

  @Test
  public void compactDoubleSequenceIsExpanded() throws Exception {
    // A hand-built little-endian stream of 31 bytes: six leading bytes, three doubles and a
    // closing 0. The doubles 0.5, 2 and 0.5 expand to the four values from 0.5 to 2 in steps of
    // 0.5.
    ByteBuffer stream = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
    stream.put(new byte[] {'S', '\n', 5, (byte) 255, 0x23, 4}).putDouble(0.5).putDouble(2).putDouble(0.5).put((byte) 0);
    assertArrayEquals(new double[] {0.5, 1, 1.5, 2}, ((TerrDouble) TerrData.readFromTerrFormat(stream.array())).data, 0);
  }

  @Test
  public void badStreamsThrow() throws Exception {
    byte[] good = TerrData.writeToTerrFormat(new TerrString(new String[] {"abc", "def"}));
    byte[] badMagic = good.clone();
    badMagic[0] = 'X';
    byte[] badVersion = good.clone();
    // A changed first byte, byte 2 set to 4, and a stream cut 3 bytes short must each make reading
    // throw.
    badVersion[2] = 4;
    for (byte[] bad : new byte[][] {badMagic, badVersion, Arrays.copyOf(good, good.length - 3)}) {
      try {
        TerrData.readFromTerrFormat(bad);
        fail("no exception for " + Arrays.toString(bad));
      } catch (Exception expected) {
      }
    }
  }

  @Test
  public void javaBitsPrints64() {
    PrintStream saved = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is swapped to capture the printed text and restored in finally, and the trimmed
    // text must be exactly 64.
    System.setOut(new PrintStream(out, true));
    try {
      TerrJavaBits.main(new String[0]);
    } finally {
      System.setOut(saved);
    }
    assertEquals("64", out.toString().trim());
  }
}
