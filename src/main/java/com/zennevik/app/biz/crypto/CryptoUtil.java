/*
 * Encrypts a string with AES-CBC under a key that changes every hour, and returns base64 text with
 * no line breaks. The output is a 16-byte digest of the plaintext, then the 16-byte IV, then the
 * ciphertext. Any failure prints a stack trace and returns null.
 */
package com.zennevik.app.biz.crypto;

import android.util.Base64;

import com.google.common.base.Charsets;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static String encrypt(String content) {
        String base64 = null;
        try {
            MessageDigest md5D = MessageDigest.getInstance("MD5");

            // Whole hours since the epoch, e.g. 7,200,000 ms gives 2, so the decrypting side must
            // compute the same hour.
            long now = (new Date()).getTime();
            now = now / 3600L / 1000L;
            String rawKey = "YOUR_SECRET_KEY" + (int) now;
            // The MD5 digest is 16 bytes, which makes this an AES-128 key.
            byte keyBytes[] = md5D.digest(rawKey.getBytes("UTF-8"));

            Random random = new SecureRandom();
            byte ivBytes[] = new byte[16];
            // A fresh random IV per call means equal inputs give different ciphertexts; it is sent
            // in the output so it can be recovered.
            random.nextBytes(ivBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");


            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte cipherTextBytes[] = cipher.doFinal(content.getBytes(Charsets.UTF_8));

            // PKCS5 padding makes the ciphertext a multiple of 16 bytes: 5 bytes of content give
            // 16, for 48 bytes in all and 64 base64 characters.
            byte fullContent[] = new byte[16 + ivBytes.length + cipherTextBytes.length];

            // digest() resets the MessageDigest after the key was made, so reusing md5D here
            // hashes only the plaintext.
            byte digest[] = md5D.digest(content.getBytes("UTF-8"));
            System.arraycopy(digest, 0, fullContent, 0, digest.length);
            System.arraycopy(ivBytes, 0, fullContent, digest.length, ivBytes.length);
            int cipherTextOffset = digest.length + ivBytes.length;
            System.arraycopy(cipherTextBytes, 0, fullContent, cipherTextOffset, cipherTextBytes.length);

            base64 = Base64.encodeToString(fullContent, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }
}
