/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the fixed KEY and
 * OFFSET below, and carries the ciphertext as Base64 text. Each method builds a fresh Cipher on
 * every call, so the two share no mutable state and can be called in any order. decrypt only
 * reverses encrypt while both use the same KEY and OFFSET.
 */
package cn.fenmero.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {
    private static final String ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String ENCODING = "UTF-8";

    /**
     * KEY's ASCII bytes become the AES key, so its byte length sets the AES key size. OFFSET's
     * bytes become the CBC IV, which must be exactly one 16-byte block or cipher.init throws.
     */
    private static final String KEY = "YOUR_AES_KEY_16B";
    private static final String OFFSET = "YOUR_AES_IV_16B_";

    /**
     * @param value 明文
     * @return 返回Base64转码后的加密数据
     */
    public static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

        SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes("ASCII"), ALGORITHM);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(OFFSET.getBytes());

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

        byte[] encryptedBytes = cipher.doFinal(value.getBytes(ENCODING));

        // Base64.DEFAULT inserts line breaks and a trailing newline, which Base64.decode in
        // decrypt accepts.
        String encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

        System.out.println(encryptedBase64);
        return encryptedBase64;
    }

    /**
     * @param encryptedBase64 Base64转码后的加密数据
     * @return 返回解密后的明文
     */
    public static String decrypt(String encryptedBase64) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

        SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes("ASCII"), ALGORITHM);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(OFFSET.getBytes());

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

        byte[] encryptedBytes = Base64.decode(encryptedBase64,Base64.DEFAULT);

        // doFinal throws BadPaddingException when the key or IV differs or the data was altered,
        // and IllegalBlockSizeException when the decoded length is not a multiple of 16.
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        String decryptedString = new String(decryptedBytes, ENCODING);

        return decryptedString;
    }
}
