/*
 * Decrypts a hex-encoded AES-CBC payload with a key derived from a text secret, returning the
 * plain text; unwrap is one stateless static call.
 */
package com.welmero.faithjournal;

import org.apache.commons.codec.binary.Hex;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens what the Token Vending Machine wraps with the device key.
 */
public class AESEncryption {

    /**
     * body is hex text of a 16-byte IV followed by AES/CBC/PKCS5Padding cipher text; the AES-128
     * key is the first 16 bytes of SHA-256 over the UTF-8 bytes of key. Returns the UTF-8 text.
     */
    public static String unwrap(String body, String key) throws Exception {
        byte[] wrapped = Hex.decodeHex(body.trim().toCharArray());
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the first 16 decoded bytes, so the body must hold at least 16 bytes or this
        // constructor throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(wrapped, 0, 16));
        // Decrypts everything after the IV; a wrong key or altered bytes most often fail the
        // padding check in doFinal, which then throws.
        return new String(cipher.doFinal(wrapped, 16, wrapped.length - 16), "UTF-8");
    }
}
