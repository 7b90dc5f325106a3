package galberen;

import java.io.UnsupportedEncodingException;

/**
 * Text encodings offered under Advanced -> Text encoding; the checks take a lower-cased name.
 */
public class Encoding {

	/**
	 * These spellings are compared exactly, so the name must already be lower-cased.
	 */
	public static boolean isiso8859_2(String enc) {
		return enc.equals("iso-8859-2") || enc.equals("iso8859-2") || enc.equals("iso8859_2")
				|| enc.equals("iso-8859_2");
	}

	public static boolean iskoi8r(String enc) {
		return enc.equals("koi8r") || enc.equals("koi8-r") || enc.equals("koi8_r");
	}

	public static boolean iscp1251(String enc) {
		return enc.equals("cp1251") || enc.equals("windows-1251") || enc.equals("cp-1251");
	}

	public static boolean iscp1257(String enc) {
		return enc.equals("cp1257") || enc.equals("windows-1257") || enc.equals("cp-1257");
	}

	/**
	 * The platform's name for a stored encoding name; any other name is passed on as typed.
	 */
	private static String platformName(String encoding) {
		// A name without a value is read as ISO-8859-1.
		if (Utils.hasNoValue(encoding))
			return "ISO-8859-1";
		// The alias checks see the lower-cased copy, so "KOI8-R" and "koi8-r" map alike; an
		// unknown name still falls through with its original case.
		String enc = encoding.toLowerCase();
		if (enc.equals("iso-8859-1") || enc.equals("iso8859_1"))
			return "ISO-8859-1";
		if (isiso8859_2(enc))
			return "ISO-8859-2";
		if (iskoi8r(enc))
			return "KOI8-R";
		if (iscp1251(enc))
			return "Cp1251";
		if (iscp1257(enc))
			return "Cp1257";
		return encoding;
	}

	/**
	 * Returns null when the platform does not know the encoding.
	 */
	public static String toString(byte[] bytes, int offset, int length, String encoding) {
		try {
			return new String(bytes, offset, length, platformName(encoding));
		} catch (UnsupportedEncodingException e) {
			// Callers get null, not an exception, and must check for it.
			return null;
		}
	}

	/**
	 * Falls back to the platform's default encoding when the named one is unknown.
	 */
	public static byte[] getBytes(String text, String encoding) {
		try {
			return text.getBytes(platformName(encoding));
		} catch (UnsupportedEncodingException e) {
			// The platform default depends on the device, so the bytes may differ between phones.
			return text.getBytes();
		}
	}
}
