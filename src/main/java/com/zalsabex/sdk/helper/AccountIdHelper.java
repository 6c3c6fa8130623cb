/*
 * Turns a player's key into a fixed-width lowercase hex MD5 string.
 */
package com.zalsabex.sdk.helper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The account id the store keeps with a purchase: the MD5 of the player's key, in hex; null if MD5 is missing. */
public class AccountIdHelper {
    public static String generate(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Read as a positive BigInteger, the digest loses its leading zero bytes, so %032x
            // pads it back to 32 hex digits, two per byte of the 16-byte digest. A null key fails
            // inside the try and also yields null.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }
}
