package com.ts.transer.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests for the login password: MD5(MD5(SHA(pw)) + nonce).
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // Lowercase hex MD5 of the UTF-8 bytes
    public static String getMD5(String str) {
        return digest("MD5", str);
    }

    // Lowercase hex SHA-1 of the UTF-8 bytes
    public static String encryptToSHA(String str) {
        return digest("SHA-1", str);
    }

    private static String digest(String algorithm, String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5 and SHA-1
            throw new IllegalStateException(e);
        }
        byte[] bytes = md.digest((str == null ? "" : str).getBytes(Charset.forName("UTF-8")));
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
