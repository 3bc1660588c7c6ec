/*
 * Base64-decodes a string, XORs the bytes with a repeating key, and builds a String from the
 * result using the platform default charset.
 */
package com.solravex.util.cipher;

import android.util.Base64;

public class XorCodec {

	public static String decodeWithKey(String in, String key) {
		return new String(xorBytes(base64Decode(in), key.getBytes()));
	}

	private static byte[] base64Decode(String in) {
		return Base64.decode(in, Base64.DEFAULT);
	}

	// encodes and decodes
	private static byte[] xorBytes(byte[] input, byte[] key) {
		byte[] output = new byte[input.length];
		// The key repeats: byte n uses key[n % key.length].
		for (int n = 0; n < input.length; n++)
			output[n] = (byte) (input[n] ^ key[n % key.length]);
		return output;
	}

}
