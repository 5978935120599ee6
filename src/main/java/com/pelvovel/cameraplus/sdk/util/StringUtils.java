/*
 * Static helpers for random strings, null-safe string checks and SHA-1 hex digests.
 */
package com.pelvovel.cameraplus.sdk.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Static string helpers.
 */
public class StringUtils {
    public static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    public static final SecureRandom random = new SecureRandom();

    public static String createRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits by SecureRandom; a
            // length of 0 gives an empty string.
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // Lowercase hex SHA-1, as Signature computes it; null if hashing fails
    public static String createSha1(String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset. A null source throws inside the try
            // and ends as a null result.
            byte[] byteData = digest.digest(source.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : byteData) {
                // Adding 0x100 gives a three-digit hex number, so substring(1) keeps exactly two
                // digits with the leading zero. For example, byte 0x0a becomes "10a" and then
                // "0a".
                hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (Exception ex) {
            return null;
        }
    }
}
