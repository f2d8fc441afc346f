/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, using one fixed key and IV built from the
 * two constants, and writes cipher bytes as lowercase hex.
 */
package com.apps.bsideme.clientmodule.helpers;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the values the media server checks, such as the session id of a video stream.
 */
public class MCrypt {

    private static final String KEY = "bsideme-media-k1";
    private static final String IV = "bsideme-media-iv";

    private final Cipher cipher;
    /**
     * Key and IV bytes come from getBytes() in the default charset; the key's byte count sets the
     * AES key size.
     */
    private final SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes());

    public MCrypt() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        // Initialising before every doFinal restarts from the same IV, so equal text always gives
        // equal bytes.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) return null;
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff stops a negative byte from sign-extending, so -1 prints as "ff",
            // two digits per byte.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
