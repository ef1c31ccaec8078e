package com.lanmedex.androidapp;

/**
 * Hex text to bytes and back: two digits a byte, written in lowercase.
 */
public class StringCodec {

    /**
     * An odd length drops the last digit, and a non-hex pair throws NumberFormatException. "0aff"
     * gives {10, -1}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // (byte) -1 gives "ff", so every byte takes exactly two digits.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
