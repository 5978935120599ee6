/*
 * Produces a per-call signature: a random 16-character nonce, the current time in milliseconds,
 * and a SHA-1 digest over the key, nonce and timestamp. The registration and session-event
 * requests use it to build their headers.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.security.MessageDigest;

public class Signature {

    public static final int NONCE_LENGTH = 16;

    public String nonce;
    public long timestamp;
    public String value;

    public Signature(String key) {
        this.nonce = StringUtils.createRandomString(NONCE_LENGTH);
        this.timestamp = System.currentTimeMillis();
        this.value = generate(key);
    }

    // Lowercase hex SHA-1 of key, nonce and timestamp; null if hashing fails
    private String generate(String key) {
        String signature;
        try {
            // The timestamp is appended as decimal digits, and the bytes use the platform default
            // charset.
            String source = key + nonce + timestamp;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] byteData = digest.digest(source.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : byteData) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
                String hex = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
                hexString.append(hex);
            }
            signature = hexString.toString();
        } catch (Exception ex) {
            signature = null;
        }
        return signature;
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }
}
