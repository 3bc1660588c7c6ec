/*
 * Turns a Base64 string back into text by decoding it, then XORing each byte with the key's bytes,
 * repeating the key as often as needed.
 */
package com.solravex.utils.crypto;

import android.util.Base64;

public class XorCipher {
    public static String decodeWithKey(String string, String key) {
        return new String(xorBytes(decodeBase64(string), key.getBytes()));
    }

    private static byte[] decodeBase64(String string) {
        return Base64.decode(string, Base64.DEFAULT); // fetching bytes from data
    }

    private static byte[] xorBytes(byte[] dataBytes, byte[] key) {

        byte[] data = new byte[dataBytes.length];
        for (int i = 0; i < dataBytes.length; i++) {
            // The key wraps by index: with a 3-byte key, data byte 3 uses key byte 0 (3 % 3).
            data[i] = (byte) (dataBytes[i] ^ key[i % key.length]);
        }
        return data;
    }
}
