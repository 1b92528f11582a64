/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding and returns Base64 text. The constructor turns the
 * key string into key bytes, builds the secret key through createKey and obtains one Cipher, which
 * every encrypt call re-initialises before use.
 */
package com.jalnefen.mobile.pguidea.login;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 암호화
 */
public class AesEncryptor {

    private String key = "";
    private String keyHex = "";
    private Key secretKey = null;
    private Cipher cipher = null;

    // 알고리즘/모드/패딩
    String transformation = "AES/ECB/PKCS5Padding";

    public AesEncryptor(String key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        this.key = key;
        // Converting to hex and parsing it back yields the same bytes as key.getBytes(). The AES
        // key is therefore the key string's bytes in the platform charset, and they must total 16,
        // 24 or 32.
        this.keyHex = HexCodec.toHex(this.key.getBytes());
        secretKey = createKey("AES", HexCodec.parseRadix(this.keyHex, 16));
        cipher = Cipher.getInstance(transformation);
    }

    public String encrypt(String plain) throws UnsupportedEncodingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        final String encoding = "UTF-8";
        // Re-initialising on every call resets the cipher so one instance can encrypt many strings
        // in turn. Because the Cipher is shared, calls on one instance must not overlap across
        // threads.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        byte[] plainText = plain.getBytes(encoding);
        byte[] cipherText = cipher.doFinal(plainText);
        return new String(Base64Encoder.encode(cipherText));
    }

    /**
     * 전달받은 알고리즘, 키를 이용하여 Key(SecretKey객체)를 생성
     * @param algorithm
     * @param key
     * @return
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     */
    public Key createKey(String algorithm, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException {

        KeySpec keySpec;
        // The name is compared in upper case; "AES" reaches the SecretKeySpec branch, which wraps
        // the bytes directly with no key factory.
        String Algorithm = algorithm.toUpperCase();

        if ("DES".equals(Algorithm)) {
            keySpec = new DESKeySpec(key);
        } else if ("DESede".equals(Algorithm) || "TripleDES".equals(Algorithm)) {
            keySpec = new DESedeKeySpec(key);
        } else {
            // AES, Blowfish 등의 암호화 알고리즘
            return new SecretKeySpec(key, algorithm);
        }

        return SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
    }

}
