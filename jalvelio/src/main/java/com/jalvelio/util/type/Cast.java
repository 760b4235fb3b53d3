package com.jalvelio.util.type;

/**
 * Conversions of setting values, which are usually text, to typed values and back.
 */
public final class Cast {
	private Cast() {
	}

	/**
	 * @throws NumberFormatException when the value is null or not a whole number
	 */
	public static int toInt(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text(value));
	}

	public static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text(value));
	}

	public static short toShort(Object value) {
		return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(text(value));
	}

	public static byte toByte(Object value) {
		return value instanceof Number ? ((Number) value).byteValue() : Byte.parseByte(text(value));
	}

	/**
	 * True for Boolean.TRUE and for the text "true" or "on" in any letter case; false for anything
	 * else, null included.
	 */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value == null ? "" : value.toString().trim();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("on");
	}

	/**
	 * Null stays null.
	 */
	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * The value as <code>clazz</code>: as it is when it already is one, converted from text for
	 * String, Boolean and the whole number types; null stays null.
	 *
	 * @throws ClassCastException for any other value
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object value, Class<T> clazz) {
		if (value == null || clazz.isInstance(value)) {
			return clazz.cast(value);
		}
		if (clazz == String.class) {
			return (T) value.toString();
		}
		if (clazz == Boolean.class) {
			return (T) Boolean.valueOf(toBoolean(value));
		}
		if (clazz == Integer.class) {
			return (T) Integer.valueOf(toInt(value));
		}
		if (clazz == Long.class) {
			return (T) Long.valueOf(toLong(value));
		}
		if (clazz == Short.class) {
			return (T) Short.valueOf(toShort(value));
		}
		if (clazz == Byte.class) {
			return (T) Byte.valueOf(toByte(value));
		}
		throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + clazz.getName());
	}

	/**
	 * The text form of a value for a properties file; null gives "".
	 */
	public static String format(Object value) {
		return value == null ? "" : value.toString();
	}

	private static String text(Object value) {
		if (value == null) {
			throw new NumberFormatException("null");
		}
		return value.toString().trim();
	}
}
