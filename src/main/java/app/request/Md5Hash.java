/*
 * Turns a string into the 32-character lowercase hex MD5 digest of its UTF-8 bytes.
 */
package app.request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string, as RequestMacros' request token.
 */
public class Md5Hash {

    /** Returns the lowercase hex MD5 of the value's UTF-8 bytes. */
    public static String hash(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff stops negative bytes from sign-extending, and %02x keeps any
            // leading zero, so every byte gives exactly two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
