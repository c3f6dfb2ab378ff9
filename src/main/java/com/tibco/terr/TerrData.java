package com.tibco.terr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class modeling meta-data for any TERR variable.
 */
public abstract class TerrData {
	/**
	 * Enumeration defining the set of TERR data types.
	 */
	public enum Type {
		/**
		 * Data consisting of bytes ('raw' data).
		 */
		BYTE,

		/**
		 * Rectangular data ({@link com.tibco.terr.TerrList} of columns).
		 */
		DATAFRAME,

		/**
		 * Double precision floating point numbers.
		 */
		DOUBLE,

		/**
		 * Categorical data.
		 */
		FACTOR,

		/**
		 * Integer numbers.
		 */
		INTEGER,

		/**
		 * Generic list.
		 */
		LIST,

		/**
		 * Logical (boolean) data.
		 */
		LOGICAL,

		/**
		 * Character strings ('character' data).
		 */
		STRING;
	}
	/**
	 * Optional string names for elements in the <code>data</code> array.
	 */
	public String[] names = null;

	/**
	 * Return the type of this object
	 * 
	 * Subclasses overwrite this getType() to return their type.
	 * 
	 * @return this object's type
	 */
	public Type getType() {
		return null; // override
	} 

	/**
	 * Optional length override for the data.
	 * 
	 * {@link getLength()} will return this value instead of the actual length of the data array whenever 
	 * {@link length} is non-negative and does not exceed the real length
	 * of the data array. Applications creating R in-memory objects usually don't have to set this one.
	 * One exception is for R data frames, see {@link TerrDataFrame}.
	 */
	public int length = -1;

	/**
	 * Get the number of elements in the {@link #data} array.
	 * 
	 * This method will return the number of elements in the {@link #data} array. 
	 * 
	 * @return the length of the {@link #data} array.
	 */
	public int getDataArrayLength() {
		return 0; // override
	}


	/**
	 * Flag indicating the storage for this object has been reused (or will be used again) in another
	 * object.
	 * 
	 * This is set true by TERR to protect from life-cycle management problems in the Java/C boundary.
	 */
	public boolean reused = false;

	/**
	 * Get the number of rows in the data.
	 * 
	 * This method will return the number of elements in the {@link #data} array.
	 * If {@link #length} is non-negative and does not exceed the length of the data array,
	 * the value of {@link #length} will be returned instead. 
	 * 
	 * @return the length of the {@link #data} array
	 * @see #length
	 */
	public int getLength() {
		int d = getDataArrayLength();
		if (length >= 0 && d >= length) {
			return length;
		} else {
			return d;
		}
	}


	private static class Context {
		final int CurrentVersion = 5;
		final String SerializationMagic = "SDA\n";
	}

	private static class SaveContext extends Context {
		OutputStream m_out;

		SaveContext(OutputStream out) throws Exception {
			m_out = out;
			write("S\n");
			writeIndex(CurrentVersion);
		}
		
		void write(String s) throws Exception {
			m_out.write(s.getBytes("UTF-8"));
		}
		
		/** writes a single byte */
		void writeRaw(int b) throws Exception {
			m_out.write(b);
		}
		
		void writeRaw(long a) throws Exception {
			m_out.write((int)a);
		}

		/** marshal a variable size long value into the output stream
		 * 
		 * @param a
		 *            the long value to write out. can be up to 56 bits in size
		 */
		void writeIndex(long a) throws Exception {

			if (a < 0) {
				// negative values
				throw new Exception("index can't be negative");

			} else if (a < 128) {
				// small values < 2^7
				writeRaw((int)a);

			} else if (a < 16384) {
				// smaller values < 2^14
				writeRaw(0x80 | (int) ((a >> 8) & 0xFF));
				writeRaw((int) ((a) & 0xFF));

			} else if (a < 2097152) {
				// small values < 2^21
				writeRaw(0xc0 | (int) ((a >> 16) & 0xFF));
				writeRaw((int) ((a >> 8) & 0xFF));
				writeRaw((int) ((a) & 0xFF));

			} else if (a < 268435456) {
				// values < 2^28
				writeRaw(0xe0 | (int) ((a >> 24) & 0xFF));
				writeRaw((int) ((a >> 16) & 0xFF));
				writeRaw((int) ((a >> 8) & 0xFF));
				writeRaw((int) ((a) & 0xFF));

			} else if (a < 72057594037927936L) {
				// values < 2^56
				writeRaw(0xf0 | (int) ((a >> 56) & 0xFF));
				writeRaw((int) ((a >> 48) & 0xFF));
				writeRaw((int) ((a >> 40) & 0xFF));
				writeRaw((int) ((a >> 32) & 0xFF));
				writeRaw((int) ((a >> 24) & 0xFF));
				writeRaw((int) ((a >> 16) & 0xFF));
				writeRaw((int) ((a >> 8) & 0xFF));
				writeRaw((int) ((a) & 0xFF));
			} else {
				// NA
				writeRaw(255);
			}

		}
		
		void writeNA() throws Exception {
			writeRaw(255);
		}
		
		void writeNULL() throws Exception {
			writeRaw(0);
		}

		void writeObjectTypeByte(Type type) throws Exception {
			// writes the type code of a primitive type; other types are rejected

			int code;
			switch (type) {
			case BYTE:
				code = 0x7;
				break;
			case DOUBLE:
				code = 0x3;
				break;
			case INTEGER:
				code = 0x1;
				break;
			case LOGICAL:
				code = 0x0;
				break;
			case LIST:
				code = 0x8;
				break;
			case STRING:
				code = 0x5;
				break;
			default:
				throw new Exception("not primitive type");
			}
			writeRaw(code);
		}

		/**
		 * writes a R integer (4 byte, little endian) into the output stream
		 * 
		 * @param a
		 *            to write to the output stream
		 */
		void writeInteger(int a) throws Exception {
			for (int i = 0; i < 4; i++) {
				writeRaw(a & 0xFF);			
				a >>= 8;
			}
		}

		/**
		 * writes a R double (8 byte, little endian) into the output stream
		 * 
		 * @param a
		 *            to write to the output stream
		 */
		void writeDouble(double a) throws Exception {
			long value = Double.doubleToRawLongBits(a);
			for (int i = 0; i < 8; i++) {
				writeRaw(value & 0xFF);			
				value >>= 8;
			}
		}

		/**
		 * writes a R string into the output stream: an index holding the
		 * length (including the null terminator) shifted left by one bit,
		 * followed by the UTF-8 bytes and a null terminator. a null string is
		 * written as index 0.
		 * 
		 * @param a
		 *            the string to write to the output stream
		 */
		void writeString(String a) throws Exception {
			if (a == null) {
				writeIndex(0);
			} else {

				byte[] stringBytes = a.getBytes("UTF-8");

				int length = stringBytes.length + 1;

				// low bit clear marks a UTF-8 string
				int lengthandflag = length << 1;

				// write length and flags 
				writeIndex(lengthandflag);

				m_out.write(stringBytes);
				
				// null terminator
				m_out.write(0);
			}

		}

		void writeBytes(byte[] bytes) throws Exception {
			m_out.write(bytes);
		}

	}


	public static void writeToTerrFormat(TerrData data, OutputStream out) throws Exception {
		
		SaveContext context = new SaveContext(out);
		saveObject(data, context);		
	}
	


	public static byte[] writeToTerrFormat(TerrData data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeToTerrFormat(data, out);
		out.close();
		return out.toByteArray();
	}
	
	
	private static void saveObject(TerrData obj, SaveContext context) throws Exception {
		saveObject(obj, context, true, -1);
	}
	
	private static void saveObject(TerrData obj, SaveContext context, boolean saveNames, int lengthOverride) throws Exception {
		if (obj == null) {
			context.writeNULL();
			return;
		}
		context.writeNA(); // reference index
		
		int L = obj.getLength();
		int L1 = L;
		if (lengthOverride >= 0) {
			L1 = lengthOverride;
			if (L1 < L) L = L1;
		}
		
		Map<String, TerrData> attrs = new HashMap<String, TerrData>();
		
		// names
		
		if (saveNames) {						
			String[] names = obj.names;
			if (obj.getType() == TerrData.Type.DATAFRAME) {
				String[] namesX = new String[L1];							
				for (int i = 0; i < L1; i++) {
					if (names == null || i >= names.length || names[i] == null || "".equals(names[i])) {
						namesX[i] = "X" + (i + 1);
					} else {
						namesX[i] = names[i];
					} 
				}			
				attrs.put("names", new TerrString(namesX));
			} else if (obj.names != null) {	
				String[] namesY = new String[L1];		
				for (int i = 0; i < L1; i++) {
					if (i >= names.length || names[i] == null) {
						namesY[i] = "";
					} else {
						namesY[i] = names[i];
					} 
				}
				attrs.put("names", new TerrString(namesY));
			}
		}
		
		switch (obj.getType()) {
		case BYTE: {				
			context.writeObjectTypeByte(TerrData.Type.BYTE);
			context.writeIndex(L1);
			if (L1 < 1) break;
			if (L == L1) {
				context.writeBytes(Arrays.copyOf(((TerrByte)obj).data, L));
			} else {
				for (int i = 0; i < L1; i++) {				
					context.writeBytes(new byte[]{ (L < 1) ? (byte)0 : ((TerrByte)obj).data[i % L] });
				}
			}
			break;
		} case DOUBLE: {			
			context.writeObjectTypeByte(TerrData.Type.DOUBLE);
			context.writeIndex(L1);
			for (int i = 0; i < L1; i++) {			
				context.writeDouble(L < 1 ? 0 : ((TerrDouble)obj).data[i % L]);
			}
			break;
		} case FACTOR: {			
			attrs.put("class", new TerrString("factor"));
			TerrString levels = ((TerrFactor)obj).levels; 
			attrs.put("levels", levels == null ? new TerrString(new String[0]) : levels);	
			// and fall through: 
		} case INTEGER: {			
			context.writeObjectTypeByte(TerrData.Type.INTEGER);
			context.writeIndex(L1);
			for (int i = 0; i < L1; i++) {				
				context.writeInteger(L < 1 ? 0 : ((TerrInteger)obj).data[i % L]);
			}
			break;
		} case STRING: {			
			context.writeObjectTypeByte(TerrData.Type.STRING);
			context.writeIndex(L1);
			for (int i = 0; i < L1; i++) {				
				context.writeString(L < 1 ? "" : ((TerrString)obj).data[i % L]);
			}
			break;
		} case LOGICAL: {			
			context.writeObjectTypeByte(TerrData.Type.LOGICAL);
			context.writeIndex(L1);
			if (L1 < 1) break;
			if (L == L1) {
				context.writeBytes(Arrays.copyOf(((TerrLogical)obj).data, L));
			} else {
				for (int i = 0; i < L1; i++) {				
					context.writeBytes(new byte[]{ (L < 1) ? (byte)0 : ((TerrLogical)obj).data[i % L] });
				}
			}
			break;
		} case LIST: {						
			context.writeObjectTypeByte(TerrData.Type.LIST);
			context.writeIndex(L1);
			for (int i = 0; i < L1; i++) {				
				saveObject(L < 1 ? null : ((TerrList)obj).data[i % L], context);  
			}
			break;
		} case DATAFRAME: {		
			attrs.put("class", new TerrString("data.frame"));
			int rows = ((TerrDataFrame)obj).getMaxColumnLength();
			attrs.put("row.names", rows == 0 ? new TerrInteger(new int[0]) : 
				new TerrInteger(new int[]{ Integer.MIN_VALUE, -rows }));
			// indicates row.names are compact sequence, without storing the values
			context.writeObjectTypeByte(TerrData.Type.LIST);
			context.writeIndex(L1);
			for (int i = 0; i < L1; i++) {
				TerrData f = L < 1 ? null : ((TerrList)obj).data[i % L];
				if (f == null) {
					saveObject(new TerrDouble(new double[rows]), context);					
				} else if (f instanceof TerrDataFrame) {
					TerrDataFrame df = (TerrDataFrame)f;
					saveObject(new TerrList(df.data), context, false, rows);
				} else {
					saveObject(f, context, false, rows);
				}
			}
			break;
		} default:
			break;
		}
		
		if (attrs.isEmpty()) {
			saveObject(null, context);
		} else {
			// PAIRLIST			
			context.writeNA(); // reference 
			context.writeRaw(9); // pairlist type
			boolean first = true;
			for (String key : attrs.keySet()) {
				if (!first) context.writeNA(); // reference index
				context.writeNA(); // reference index				
				context.writeRaw(15); // symbol type				
				byte[] bytes = key.getBytes("UTF-8");
				context.writeIndex(bytes.length + 1);
				context.writeBytes(bytes);
				context.writeRaw(0); // terminator				
				saveObject(attrs.get(key), context, false, -1);				
				if (!first) saveObject(null, context);
				if (first) first = false;				
			}
			
			saveObject(null, context);
			saveObject(null, context);
		}	
	}
	


	////////////////////////////////////////////////////////////////////////////


	/** initial capacity of arrays whose final size is read from the stream */
	private static final int INITIAL_CAPACITY = 8192;

	private static int grownCapacity(int current, int size) {
		return (int) Math.min((long) size, Math.max(1L, 2L * current));
	}

	private static class LoadContext extends Context {
		InputStream m_in;

		long m_id;
		Map<Integer, TerrData> m_map;
		
		LoadContext(InputStream in) throws Exception {
			m_in = in;
			m_id = 0;
			m_map = new HashMap<Integer, TerrData>();
			if (readRaw() != 'S' || readRaw() != '\n') {
				throw new Exception("file '%s' is corrupt or not of a supported format");
			} else {
				long version = readIndex();
				if (version != CurrentVersion) throw new Exception("can't read file version: " + version);
			}						
		}

		/** reads a single byte */
		int readRaw() throws Exception {
			int b = m_in.read();
			if (b < 0) throw new Exception("ReadRaw read EOF"); 
			return b;
		}

		byte[] readBytes(int count) throws Exception {
			byte[] a = new byte[Math.min(count, INITIAL_CAPACITY)];
			int total = 0;
			while (total < count) {
				if (total == a.length) {
					a = Arrays.copyOf(a, grownCapacity(a.length, count));
				}
				int howmany = m_in.read(a, total, a.length - total);
				if (howmany < 1) throw new Exception("ReadBytes(" + count + ") read EOF");
				total += howmany;
			}
			return a;
		}
		
		private byte[] m_ignoreBytes = new byte[512];
		
		void readIgnoreBytes(long count) throws Exception {
			long total = 0;
			while (total < count) {
				int wanted = count - total > m_ignoreBytes.length ? m_ignoreBytes.length : (int)(count - total);
				int howmany = m_in.read(m_ignoreBytes, 0, wanted);
				if (howmany < 1) throw new Exception("ReadBytes(" + count + ") read EOF");
				total += howmany;
			}
		}

		/**
		 * reads a variable size long value from the input stream
		 * 
		 * @return the value, or -1 for NA
		 */
		long readIndex() throws Exception {

			long value = 0; // the result

			// read the first byte        
			int b = readRaw();

			if (b < 128) {
				// prefix 0: 1 byte encodes the value 0-127 
				value = b;

			} else if (b < 192) {
				// prefix 10: 2 bytes encode the value
				value = ((b & 0x7F) << 8);
				value |= (0xFF & (readRaw()));

			} else if (b < 224) {
				// prefix 110: 3 bytes encode the value
				value = ((b & 0x3F) << 8);
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));

			} else if (b < 240) {
				// prefix 1110: 4 bytes encode the value
				value = ((b & 0x1F) << 8);
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));

			} else if (b < 255) {
				// prefix 11110: 8 bytes encode the value
				value = ((b & 0xF) << 8);
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));
				value <<= 8;
				value |= (0xFF & (readRaw()));

			} else {
				value = -1; // NA
			}

			return value;

		}		
	
        int readSize() throws Exception {
        	long l = readIndex();
        	if (l < 0 || l > Integer.MAX_VALUE) throw new Exception("illegal size read: " + l);
        	return (int)l;
        }
        
        /**
         * read an int value (4 byte, little endian) from the stream
         */
        public int readInteger() throws Exception {
			byte[] table = readBytes(4);
			int value = 0;

			for (int i = 3; i >= 0; --i) {
				value <<= 8;
				value |= (0xFF & (table[i]));
			}

			return value;
        }

        /**
         * read a double value (8 byte, little endian) from the stream
         */
        public double readDouble() throws Exception {
        	byte[] table = readBytes(8);
			long value = 0;

			for (int i = 7; i >= 0; --i) {
				value <<= 8;
				value |= (0xFF & (table[i]));
			}

			return Double.longBitsToDouble(value);
        }
        
        public enum StringEncoding {
            UTF8, LATIN1, UNKNOWN, BYTES;
        }

        String readString() throws Exception {			
            long lengthAndFlag = readIndex();

            // 0 marks a null string
            if (lengthAndFlag == 0) {
                return null;
            }

            int len;
            StringEncoding enc = StringEncoding.UTF8;

            // low bit clear: the length is in the remaining bits, UTF-8
            if ((lengthAndFlag & 0x1) == 0x0) {
                len = (int) (lengthAndFlag >>> 1);

            } else {
                // low bit set: the length is above the lowest 3 bits,
                // which give the encoding
                len = (int) (lengthAndFlag >> 3);

                lengthAndFlag &= 0x7;
                if (1 == lengthAndFlag) {
                    enc = StringEncoding.LATIN1;
                } else if (3 == lengthAndFlag) {
                    enc = StringEncoding.UNKNOWN;
                } else if (5 == lengthAndFlag) {
                    enc = StringEncoding.BYTES;
                } else {
                    throw new Exception("file is corrupt -- bad string encoding flags");
                }
            }

            if (len < 1) throw new Exception("file is corrupt -- bad string size");
			byte[] a = readBytes(len);
			
			// the last byte is the null terminator
			if (a[len - 1] != 0) {
				throw new Exception("file is corrupt -- bad string termination");
			}
			
			boolean latin = enc == StringEncoding.LATIN1 || enc == StringEncoding.BYTES;
			return new String(a, 0, len - 1, latin ? "ISO-8859-1" : "UTF-8");                           
        }


		final long NAIndex = -1;

		TerrData lookup(long ix) {
			if (ix == 0 || ix == NAIndex || ix > m_id) return null;
			return m_map.get((int)ix);
		}

		public void insert(long ix, TerrData value) {
			if (ix == NAIndex) return;
			
			if (ix > m_id) {
				m_id = ix;
			}
			m_map.put((int)ix, value);
		}

		public UnserializeType readObjectTypeByte() throws Exception {
			// lowest 5 bits are the type code
			// bit 0x20 marks the sequence or special variant
			
			int b = readRaw();
			int ts = b & 31;
			boolean sequence = (b & 32) != 0;
			UnserializeType t = UnserializeType.LOGICAL;
			switch (ts) {
			case 0:
				t = UnserializeType.LOGICAL;
				break;
			case 1:
				t = sequence ? UnserializeType.INTEGER_SEQUENCE : UnserializeType.INTEGER;
				break;
			case 3:
				t = sequence ? UnserializeType.DOUBLE_SEQUENCE : UnserializeType.DOUBLE;
				break;
			case 4:
				t = UnserializeType.COMPLEX;
				break;
			case 5:
				t = sequence ? UnserializeType.STRING_SEQUENCE : UnserializeType.STRING;
				break;
			case 7:
				t = UnserializeType.RAW;
				break;
			case 8:
				t = UnserializeType.LIST;
				break;
			case 9:
				t = UnserializeType.PAIRLIST;
				break;
			case 10:
				t = UnserializeType.CALL;
				break;
			case 11:
				t = UnserializeType.EXPRESSION;
				break;
			case 12:
				t = sequence ? UnserializeType.ENVIRONMENT_SPECIAL : UnserializeType.ENVIRONMENT;
				break;
			case 13:
				t = sequence ? UnserializeType.CLOSURE_SPECIAL : UnserializeType.CLOSURE;
				break;
			case 14:
				t = UnserializeType.NATIVE;
				break;
			case 15:
				t = UnserializeType.SYMBOL;
				break;
			case 16:
				t = UnserializeType.WEAKREFERENCE;
				break;
			case 17:
				t = UnserializeType.S4NONVECTOR;
				break;
			case 18:
				t = UnserializeType.EXTERNALPTR;
				break;
			default:
				throw new Exception("unsupported object type");
			}
			return t;
		}

	}

    private enum UnserializeType {
        LOGICAL,    // 0
        INTEGER,    // 1	
        DOUBLE,     // 3
        COMPLEX,    // 4
        STRING,     // 5
        RAW,        // 7
        LIST,       // 8
        PAIRLIST,   // 9
        CALL,       // 10
        EXPRESSION, // 11
        ENVIRONMENT,// 12
        CLOSURE,    // 13
        NATIVE,     // 14
        SYMBOL,     // 15
        WEAKREFERENCE, // 16
        S4NONVECTOR,// 17
        EXTERNALPTR, // 18

        // variants marked by bit 0x20 of the type byte
        INTEGER_SEQUENCE,
        DOUBLE_SEQUENCE,
        STRING_SEQUENCE,
        
        ENVIRONMENT_SPECIAL,
        CLOSURE_SPECIAL
    }

	private static class TerrDataUnknown extends TerrData {		
	}
	
	private static TerrData s_unknownTerrData = new TerrDataUnknown();
	
	private static TerrData getUnknown() {
		return s_unknownTerrData;
	}
	
	private static boolean isUnknown(TerrData data) {
		return s_unknownTerrData == data;
	}

	private static class TerrPairList extends TerrData {
        public String m_tag;
        public TerrData m_value;
        public TerrPairList m_next;
		
	}
	
	private static class TerrSymbol extends TerrData {		
		String m_text;
	}
	
	private static class TerrIntegerSequence extends TerrInteger {
        public int m_length;
        public int m_from;
        public int m_by;        
	}
	
	private static class TerrDoubleSequence extends TerrDouble {
        public int m_length;
        public double m_from;
        public double m_to;
        public double m_by;
	}
	
	private static class TerrStringSequence extends TerrString {
        public int m_length;
        public int m_from;
        public int m_by;
	}
	

	public static TerrData readFromTerrFormat(InputStream in) throws Exception {
		LoadContext context = new LoadContext(in);		
		return expandObject(loadObject(context));
	}

	public static TerrData readFromTerrFormat(byte[] bytes) throws Exception {
		return readFromTerrFormat(new ByteArrayInputStream(bytes));
	}

	private static String loadSymbolGetText(LoadContext context) throws Exception {			
		TerrData obj = loadObject(context);
		if (obj != null && obj instanceof TerrSymbol) {
			return ((TerrSymbol)obj).m_text;
		} else {
			examineData(obj);
			throw new Exception("bad symbol read: " + (obj == null ? "null" : obj.getClass().getSimpleName()));
		}
	}
	
	private static void examineData(TerrData data) {
		System.out.println(data);
	}


	private static TerrPairList loadPairList(long index, LoadContext context) throws Exception {
		TerrPairList result, node;
		result = node = new TerrPairList();
		context.insert(index, result);
		node.m_tag = loadSymbolGetText(context);
		node.m_value = loadObject(context);
		node.m_next = null;
		
		while (true) {
			long nextIndex = context.readIndex();
			if (nextIndex == 0) break;
			TerrData referenced = context.lookup(nextIndex);
			
			if (referenced != null) {
				// need to make sure is joined pairlist
				if (referenced instanceof TerrPairList) {
					node.m_next = (TerrPairList)referenced;
				}
				break;
			}
			
			TerrPairList previous = node;
			node = new TerrPairList();
			context.insert(nextIndex, node);
			node.m_tag = loadSymbolGetText(context);
			node.m_value = loadObject(context);
			node.m_next = null;			
			loadObject(context);
			previous.m_next = node;
		}
		
		return result;
	}


	private static TerrData loadObject(LoadContext context) throws Exception {			
		long index = context.readIndex();
		if (index == 0) return null; // NULL
		TerrData obj = context.lookup(index);
		if (null != obj) return obj;
		UnserializeType objType = context.readObjectTypeByte();
		boolean handledAttribute = true;
		switch (objType) {
		case SYMBOL: {
			int len = context.readSize();
			byte[] stringData = context.readBytes(len);
			TerrSymbol symbol = new TerrSymbol();
			symbol.m_text = new String(stringData, 0, len - 1, "UTF-8");
			obj = symbol;
			context.insert(index, obj);
			handledAttribute = false; // no attributes follow a symbol
			break;				
		} case INTEGER_SEQUENCE: {
			TerrIntegerSequence s = new TerrIntegerSequence();
			s.m_length = context.readSize();			
			s.m_from = context.readInteger();
			s.m_by = context.readInteger();
			obj = s;
			context.insert(index, obj);
			break;
		} case DOUBLE_SEQUENCE: {
			TerrDoubleSequence s = new TerrDoubleSequence();
			s.m_length = context.readSize();			
			s.m_from = context.readDouble();
			s.m_to = context.readDouble();
			s.m_by = context.readDouble();
			obj = s;
			context.insert(index, obj);
			break;
		} case STRING_SEQUENCE: {
			TerrStringSequence s = new TerrStringSequence();
			s.m_length = context.readSize();			
			s.m_from = context.readInteger();
			s.m_by = context.readInteger();
			obj = s;
			context.insert(index, obj);
			break;
		} case LOGICAL: {
			int L = context.readSize();
			byte[] values = context.readBytes(L);
			obj = new TerrLogical(values);
			context.insert(index, obj);
			break;
		} case INTEGER: {
			int L = context.readSize();
			int[] values = new int[Math.min(L, INITIAL_CAPACITY)];
			for (int x = 0; x < L; x++) {
				if (x == values.length) {
					values = Arrays.copyOf(values, grownCapacity(values.length, L));
				}
				values[x] = context.readInteger();
			}
			obj = new TerrInteger(values);
			context.insert(index, obj);
		    break;
		} case DOUBLE: {
			int L = context.readSize();
			double[] values = new double[Math.min(L, INITIAL_CAPACITY)];
			for (int x = 0; x < L; x++) {
				if (x == values.length) {
					values = Arrays.copyOf(values, grownCapacity(values.length, L));
				}
				values[x] = context.readDouble();
			}
			obj = new TerrDouble(values);
			context.insert(index, obj);
		    break;
		} case STRING: {
			int L = context.readSize();
			String[] values = new String[Math.min(L, INITIAL_CAPACITY)];
			for (int x = 0; x < L; x++) {
				if (x == values.length) {
					values = Arrays.copyOf(values, grownCapacity(values.length, L));
				}
				values[x] = context.readString();
			}
			obj = new TerrString(values);
			context.insert(index, obj);
		    break;
		} case LIST: {
			int L = context.readSize();
			TerrData[] list = new TerrData[Math.min(L, INITIAL_CAPACITY)];
			for (int x = 0; x < L; x++) {
				if (x == list.length) {
					list = Arrays.copyOf(list, grownCapacity(list.length, L));
				}
				list[x] = loadObject(context);
			}
			obj = new TerrList(list);
			context.insert(index, obj);
			break;
		} case EXPRESSION: {
			context.insert(index, getUnknown());
			int nArgs = context.readSize();
			for (int i = 0; i < nArgs; ++i) {
				loadObject(context);
			}
			obj = getUnknown();
			break;
		} case PAIRLIST: {
			obj = loadPairList(index, context);			
			break;
		} case COMPLEX: {
			int count = context.readSize();
			context.readIgnoreBytes(count * 8l * 2);
			obj = getUnknown();
			context.insert(index, obj);
			break;
		} case CALL: {
			context.insert(index, getUnknown()); 
			loadObject(context);
			loadObject(context);
			obj = getUnknown();
			break;
		} case ENVIRONMENT: {						
			loadSymbolGetText(context);
			obj = getUnknown();
			context.insert(index, obj);
			int nRead = context.readSize();
			for (int i = 0; i < nRead; ++i) {
				loadSymbolGetText(context);
				loadObject(context);
				context.readRaw();
			}
			context.readRaw();
			loadObject(context);
			obj = getUnknown();
			break;
		} case ENVIRONMENT_SPECIAL: {
			char special = (char)context.readRaw();
			if (special == 'p' || special == 'n') { loadSymbolGetText(context); }
			obj = getUnknown();
			context.insert(index, obj);
			handledAttribute = false;			
			break;
		} case S4NONVECTOR: {
			obj = getUnknown();
			context.insert(index, obj);
			break;
		} case CLOSURE: {
			context.insert(index, getUnknown());
			loadObject(context);
			loadObject(context);
			loadObject(context);
			obj = getUnknown();
			break;
		} case CLOSURE_SPECIAL: {
			loadSymbolGetText(context);
			loadObject(context);
			obj = getUnknown();
			handledAttribute = false;
			context.insert(index, obj);
			break;
		} case NATIVE: {
			loadSymbolGetText(context);
			obj = getUnknown();
			handledAttribute = false;
			context.insert(index, obj);
			break;
		} case WEAKREFERENCE: {
			context.insert(index, getUnknown());
			loadObject(context);
			obj = getUnknown();
			break;
		} case EXTERNALPTR: {
			context.insert(index, getUnknown());
			loadObject(context);
			loadObject(context);
			obj = getUnknown();
			break;
		} case RAW: {
			int L = context.readSize();
			byte[] values = context.readBytes(L);
			obj = new TerrByte(values);
			context.insert(index, obj);
			break;
		} default: {
			throw new Exception("unserialize type not supported: " + objType);
		} }
			
		if (obj == null) throw new Exception("unserialize error: null object");
		if (handledAttribute) {
			// attribute
			TerrData attrs = loadObject(context);				
			TerrString dataNames = null, classes = null, levels = null;
			boolean isFactor = false, isDataFrame = false;
			
			if (attrs != null && obj != null && attrs instanceof TerrPairList) {
				// loop thru attributes looking for special ones				
				TerrPairList p = (TerrPairList)attrs;
				while (p != null) {
					if (p.m_value == null || !(p.m_value instanceof TerrString)) { 
						p = p.m_next;
						continue;
					}				
					TerrString sva = (TerrString)p.m_value;
					if ("names".equals(p.m_tag)) {
						dataNames = sva;
					} else if ("class".equals(p.m_tag)) {
						classes = sva;
						for (String s : getExpandedStrings(classes)) {
							if ("data.frame".equals(s)) isDataFrame = true;
							else if ("factor".equals(s)) isFactor = true;
						}
					} else if ("levels".equals(p.m_tag)) {
						levels = sva;
					}
					p = p.m_next;
				}
			}

			if (isDataFrame && obj instanceof TerrList) {
				obj = new TerrDataFrame(null, ((TerrList)obj).data);
			} else if (isFactor && obj instanceof TerrInteger) {
				TerrData intData = expandObject(obj);
				TerrString stringLevels = (TerrString)expandObject(levels);
				obj = new TerrFactor(null, ((TerrInteger)intData).data, stringLevels);
			}
			if (!isUnknown(obj)) {
				obj.names = getExpandedStrings(dataNames);
			}
		}
		return obj;
	}
		
	private static String[] getExpandedStrings(TerrString data) {
		if (data == null) {
			return null;
		} else if (data instanceof TerrStringSequence) {
			TerrString x = (TerrString)expandObject(data);
			return x.data;
		} else {
			return data.data;
		}
	}

	
	private static TerrData expandObject(TerrData data) {
		if (data == null) return null;
		if (data instanceof TerrIntegerSequence) {
			TerrIntegerSequence s = (TerrIntegerSequence)data;
			int n = s.m_length;
			int[] v = new int[n];
			for (int i = 0; i < n; i++) {
				v[i] = s.m_from + i * s.m_by;
			}
			return new TerrInteger(data.names, v);
		} else if (data instanceof TerrDoubleSequence) {
			TerrDoubleSequence s = (TerrDoubleSequence)data;
			int n = s.m_length;
			double[] v = new double[n];
			for (int i = 0; i < n; i++) {
				v[i] = s.m_from + i * s.m_by;
			}
			if (n > 1) {
				// don't recompute last item. to avoid rounding errors
				v[n - 1] = s.m_to;
			}
			return new TerrDouble(data.names, v);
		} else if (data instanceof TerrStringSequence) {
			TerrStringSequence s = (TerrStringSequence)data;
			int n = s.m_length;
			String[] v = new String[n];
			for (int i = 0; i < n; i++) {
				v[i] = Integer.toString(s.m_from + i * s.m_by);
			}
			return new TerrString(data.names, v);
		} else if (data instanceof TerrSymbol) {
			return null;
		} else if (isUnknown(data)) {
			return null;
		} else if (data instanceof TerrList) {				
			TerrList list = (TerrList)data;
			int n = list.getLength();
			for (int i = 0; i < n; i++) {
				list.data[i] = expandObject(list.data[i]);
			}
			return list;			
		} else if (data instanceof TerrFactor) {	
			TerrFactor factor = (TerrFactor)data;
			factor.levels = (TerrString)expandObject(factor.levels);
			return factor;					
		} else if (data instanceof TerrPairList) {
			List<String> tags = new ArrayList<String>();
			List<TerrData> values = new ArrayList<TerrData>();
			boolean hasAnyTag = false;
			TerrPairList x = (TerrPairList)data;			
			while (x != null) {
				String tag = x.m_tag == null ? "" : x.m_tag;
				if (!"".equals(tag)) hasAnyTag = true;
				tags.add(tag);
				values.add(expandObject(x.m_value));				
				x = x.m_next;
			}
			String[] t = hasAnyTag ? tags.toArray(new String[0]) : null;
			TerrData[] d = values.toArray(new TerrData[0]);
			return new TerrList(t, d);
		} else {
			return data;
		}
	}
	
	
	public static byte[] testSerialize(byte[] bytes) throws Exception {
		TerrData data = readFromTerrFormat(new ByteArrayInputStream(bytes));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeToTerrFormat(data, out);
		out.close();
		return out.toByteArray();
	}

}
