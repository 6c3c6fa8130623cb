/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The key comes from
 * VodkaConst.DEFAULT_KEY and the IV from VodkaConst.TEST_KEY, each taken as UTF-8 bytes. Every
 * call builds its own Cipher, so no state is shared between calls.
 */
package app.voip.util;

import com.ixtefen.android.vodka.model.VodkaConst;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static methods; being abstract keeps it from being instantiated.
 */
public abstract class AesCipher {
    public static byte[] decrypt(byte[] decrypted)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key's UTF-8 byte length must be 16, 24 or 32, or init throws InvalidKeyException;
        // the IV must be exactly 16 bytes, or init throws InvalidAlgorithmParameterException.
        final SecretKeySpec skeySpec = new SecretKeySpec(VodkaConst.DEFAULT_KEY.getBytes("UTF-8"), "AES");
        final IvParameterSpec iv = new IvParameterSpec(VodkaConst.TEST_KEY.getBytes("UTF-8"));
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        // Input must be a multiple of 16 bytes, or doFinal throws IllegalBlockSizeException; a
        // wrong key or corrupted data usually ends in BadPaddingException.
        return cipher.doFinal(decrypted);
    }

    public static byte[] encrypt(byte[] secure)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec skeySpec = new SecretKeySpec(VodkaConst.DEFAULT_KEY.getBytes("UTF-8"), "AES");
        final IvParameterSpec iv = new IvParameterSpec(VodkaConst.TEST_KEY.getBytes("UTF-8"));
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        // Padding always adds 1 to 16 bytes: a 5-byte input gives 16 bytes of output, and a
        // 16-byte input gives 32.
        return cipher.doFinal(secure);
    }

    public static byte[] encryptString(String secure)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null string throws NullPointerException before any encryption.
        return encrypt(secure.getBytes("UTF-8"));
    }
}
