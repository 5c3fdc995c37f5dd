package com.beltelor.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Keeps the account password out of plain sight in the preferences. The key is the app's own, not
 * the device's, so the value still reads after a backup is restored on another device.
 */
public class CryptoUtils {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("beltelor.account".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String plain) throws Exception {
        // A new Cipher on each call, because Cipher instances are not thread-safe.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        // With PKCS5 padding the output is a multiple of 16 bytes: 5 bytes become 16, and 16
        // become 32.
        byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the text on one line. decrypt() reads it with the same flag.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        // Throws on text that encrypt() did not produce, e.g. on bad padding.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
