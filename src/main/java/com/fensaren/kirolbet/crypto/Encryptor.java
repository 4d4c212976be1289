/*
 * Encrypts and decrypts short strings with one AES key that is derived again on each call from a
 * fixed seed. Only text produced by encrypt is valid input for decrypt, since the two share the
 * transformation, the key derivation and the layout of a 16-byte IV prefix followed by the cipher
 * text.
 */
package com.fensaren.kirolbet.crypto;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the remembered password before it is stored in the preferences ("pwd") and decrypts
 * it back for the login form. AES/CBC with a random IV, which is stored in front of the cipher
 * text; the result is Base64 text.
 */
public class Encryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "com.fensaren.kirolbet.pwd";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key() throws GeneralSecurityException, UnsupportedEncodingException {
        // The key is the first 16 bytes of the seed's SHA-256 digest, which gives an AES-128 key
        // that is the same on every call and every run.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * @param plainText text to encrypt
     * @return Base64 of the IV followed by the cipher text
     */
    public static String encrypt(String plainText) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each call means the same password encrypts to different text every
        // time; decrypt reads the IV back from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        // Example: a 5-byte password pads to one 16-byte block, so 16 IV bytes plus 16 cipher
        // bytes give 32 bytes. NO_WRAP turns these into 44 Base64 characters with no line breaks.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * @param encryptedText text made by {@link #encrypt(String)}
     * @return the original text
     * @throws GeneralSecurityException when the text was not made by encrypt
     */
    public static String decrypt(String encryptedText) throws GeneralSecurityException, IOException {
        byte[] in;
        try {
            in = Base64.decode(encryptedText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not Base64", e);
        }
        // Input no longer than the IV can't hold even one cipher block, so it is rejected before
        // the cipher is set up.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
        // A wrong key or damaged text normally fails the padding check here and throws a subclass
        // of GeneralSecurityException.
        byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(decrypted, "UTF-8");
    }
}
