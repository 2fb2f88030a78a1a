/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed values by tag, in the order inserted, with the quality and time of the update that sent
 * them. The type of a value follows its class; an array type is its element type times ten.
 */
public class DipData {
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_BYTE = 2;
	public static final int TYPE_SHORT = 3;
	public static final int TYPE_INT = 4;
	public static final int TYPE_LONG = 5;
	public static final int TYPE_FLOAT = 6;
	public static final int TYPE_DOUBLE = 7;
	public static final int TYPE_STRING = 8;
	static final int QUALITY_BAD = 0;
	static final int QUALITY_GOOD = 1;
	static final int QUALITY_UNCERTAIN = 2;

	static final Map<Class<?>, Integer> TYPES = new HashMap<Class<?>, Integer>();
	static {
		Class<?>[][] classes = { { Boolean.class, boolean[].class }, { Byte.class, byte[].class },
				{ Short.class, short[].class }, { Integer.class, int[].class }, { Long.class, long[].class },
				{ Float.class, float[].class }, { Double.class, double[].class }, { String.class, String[].class } };
		for (int i = 0; i < classes.length; i++) {
			TYPES.put(classes[i][0], i + 1);
			TYPES.put(classes[i][1], (i + 1) * 10);
		}
	}

	Map<String, Object> m_values = new LinkedHashMap<String, Object>();
	int m_quality = QUALITY_GOOD;
	DipTimestamp m_time = new DipTimestamp();

	/**
	 * Takes any object and checks its class only at run time, whereas the real DipData offers one
	 * insert overload per value type; a null value fails here with a NullPointerException from
	 * getClass.
	 */
	public void insert(String tag, Object value) {
		if (!TYPES.containsKey(value.getClass())) {
			throw new IllegalArgumentException("No DIP type for " + value.getClass());
		}
		m_values.put(tag, value);
	}

	public String[] getTags() {
		return m_values.keySet().toArray(new String[0]);
	}

	public int getValueType(String tag) throws BadParameter {
		if (!m_values.containsKey(tag)) {
			throw new BadParameter("No tag " + tag);
		}
		return TYPES.get(m_values.get(tag).getClass());
	}

	public int extractDataQuality() {
		return m_quality;
	}

	public DipTimestamp extractDipTime() {
		return m_time;
	}

	DipData copy(int quality, DipTimestamp time) {
		DipData copy = new DipData();
		copy.m_values.putAll(m_values);
		copy.m_quality = quality;
		copy.m_time = time;
		return copy;
	}

	Object extract(String tag, int type) throws TypeMismatch, BadParameter {
		if (getValueType(tag) != type) {
			throw new TypeMismatch(tag + " is of type " + getValueType(tag) + ", not " + type);
		}
		return m_values.get(tag);
	}

	public boolean extractBoolean(String tag) throws TypeMismatch, BadParameter {
		return (Boolean) extract(tag, TYPE_BOOLEAN);
	}

	public byte extractByte(String tag) throws TypeMismatch, BadParameter {
		return (Byte) extract(tag, TYPE_BYTE);
	}

	public short extractShort(String tag) throws TypeMismatch, BadParameter {
		return (Short) extract(tag, TYPE_SHORT);
	}

	public int extractInt(String tag) throws TypeMismatch, BadParameter {
		return (Integer) extract(tag, TYPE_INT);
	}

	public long extractLong(String tag) throws TypeMismatch, BadParameter {
		return (Long) extract(tag, TYPE_LONG);
	}

	public float extractFloat(String tag) throws TypeMismatch, BadParameter {
		return (Float) extract(tag, TYPE_FLOAT);
	}

	public double extractDouble(String tag) throws TypeMismatch, BadParameter {
		return (Double) extract(tag, TYPE_DOUBLE);
	}

	public String extractString(String tag) throws TypeMismatch, BadParameter {
		return (String) extract(tag, TYPE_STRING);
	}

	public boolean[] extractBooleanArray(String tag) throws TypeMismatch, BadParameter {
		return (boolean[]) extract(tag, TYPE_BOOLEAN * 10);
	}

	public byte[] extractByteArray(String tag) throws TypeMismatch, BadParameter {
		return (byte[]) extract(tag, TYPE_BYTE * 10);
	}

	public short[] extractShortArray(String tag) throws TypeMismatch, BadParameter {
		return (short[]) extract(tag, TYPE_SHORT * 10);
	}

	public int[] extractIntArray(String tag) throws TypeMismatch, BadParameter {
		return (int[]) extract(tag, TYPE_INT * 10);
	}

	public long[] extractLongArray(String tag) throws TypeMismatch, BadParameter {
		return (long[]) extract(tag, TYPE_LONG * 10);
	}

	public float[] extractFloatArray(String tag) throws TypeMismatch, BadParameter {
		return (float[]) extract(tag, TYPE_FLOAT * 10);
	}

	public double[] extractDoubleArray(String tag) throws TypeMismatch, BadParameter {
		return (double[]) extract(tag, TYPE_DOUBLE * 10);
	}

	public String[] extractStringArray(String tag) throws TypeMismatch, BadParameter {
		return (String[]) extract(tag, TYPE_STRING * 10);
	}
}
