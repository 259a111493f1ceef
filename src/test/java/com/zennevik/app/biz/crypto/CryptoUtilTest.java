/*
 * Checks the layout of CryptoUtil.encrypt output once it is Base64-decoded. The first 16 bytes are
 * the MD5 of the plaintext and the next 16 are the IV. The rest is the AES-CBC ciphertext under a
 * key derived from the current hour.
 */
package com.zennevik.app.biz.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void md5AndIvThenCiphertextUnderTheHoursKey() throws Exception {
        byte[] all = Base64.decode(CryptoUtil.encrypt("bid 12.50 on 110000000001"), Base64.NO_WRAP);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        assertArrayEquals(md5.digest("bid 12.50 on 110000000001".getBytes(StandardCharsets.UTF_8)), Arrays.copyOf(all, 16));

        // The hour index is epoch milliseconds divided by 3,600,000, so if the run crosses an hour
        // boundary between encrypting and this line, the key differs and decryption fails.
        byte[] key = md5.digest(("YOUR_SECRET_KEY" + (int) (System.currentTimeMillis() / 3600000L)).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        // The IV is read from bytes 16 to 31, and the ciphertext starts at byte 32.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 16, 16));
        assertEquals("bid 12.50 on 110000000001",
                new String(cipher.doFinal(all, 32, all.length - 32), StandardCharsets.UTF_8));
    }
}
