package com.belrinex.saxonyswiss.utils;

/**
 * Base64 encoding of binary data, e.g. a photo sent to the service; android.util.Base64 decodes it.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
