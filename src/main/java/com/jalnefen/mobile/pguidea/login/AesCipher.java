/*
 * Encrypts and decrypts strings with AES under a key stored as a hex string, using hex as the text
 * form of the ciphertext. setKey must be called first. Each encrypt or decrypt call then decodes
 * that hex key with decodeRadix, wraps it with createKey and builds a fresh Cipher, so no cipher
 * state is kept between calls. encrypt emits bytesToHex of the cipher output and decrypt reads its
 * input through hexToBytes, so the two undo each other for the same key.
 */
package com.jalnefen.mobile.pguidea.login;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Hex text of the raw key bytes, e.g. 32 hex characters give a 16-byte AES key; it stays null
     * until setKey runs, in which case createKey receives null.
     */
    private String key;
    /**
     * Only the exact value "Y" turns encryption on; any other value makes encrypt and decrypt
     * return their input unchanged.
     */
    private String enabled = "Y";

    public AesCipher() {
        super();
    }

    /**
     * 암호화, 복호화에 사용할 {@link Key}객체를 생성하여 반환
     * @param algorithm 알고리즘 이름
     * @param key
     * @return 암호화, 복호화에 필요한 {@link Key}객체
     */
    public static Key createKey(String algorithm, byte[] key) {
        // The bytes are used as given, so their count must suit the algorithm (16, 24 or 32 for
        // AES), or Cipher.init throws InvalidKeyException.
        return new SecretKeySpec(key, algorithm);
    }

    /**
     * radix에 따른 문자열을 바이트 배열로...
     * @param str
     * @param radix
     * @return
     */
    public static byte[] decodeRadix(String str, int radix) {
        int strideLen;

        if (str == null) {
            return null;
        }

        // Hex uses two characters per byte, while decimal and octal use three, e.g. "255" in radix
        // 10 or "377" in radix 8; any other radix is refused.
        if (radix == 16 || radix == 10 || radix == 8) {
            strideLen = radix == 16 ? 2 : 3;
        } else {
            throw new IllegalArgumentException("For input radix: \"" + radix + "\"");
        }

        int strLen = str.length();

        if (strLen % strideLen == 1) {
            throw new IllegalArgumentException("For input string: \"" + str + "\"");
        }

        byte[] data = new byte[strLen / strideLen];

        for (int i = 0; i < data.length; i++) {
            int pos = i * strideLen;
            String hex = str.substring(pos, pos + strideLen);
            // Parsing as a short and then narrowing keeps 128..255 usable: "ff" gives 255, which
            // becomes the byte -1.
            data[i] = (byte) Short.parseShort(hex, radix);
        }
        return data;
    }

    /**
     * 16진수 문자열을 바이트 배열로...
     * @param str
     * @return
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) return null;

        int strLen = str.length();

        if (strLen % 2 == 1) {
            throw new IllegalArgumentException("For input string: \"" + str + "\"");

        }

        byte[] data = new byte[strLen / 2];

        for (int i = 0; i < data.length; i++) {
            int pos = i * 2;
            String hex = str.substring(pos, pos + 2);
            data[i] = (byte) Short.parseShort(hex, 16);
        }
        return data;
    }

    /**
     * 바이트 배열을 16진수 문자열로...
     * @param bytes
     * @return
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuffer buf = new StringBuffer();
        for (byte b : bytes) {
            // Each nibble is printed separately so every byte yields two digits, e.g. byte -1
            // gives 0xf0 >> 4 = 15 and 0x0f = 15, so "ff", while 0x0a gives "0a".
            buf.append(Integer.toString((b & 0xf0) >> 4, 16));
            buf.append(Integer.toString((b & 0x0f), 16));
        }
        return buf.toString();
    }

    /**
     * 전달받은 16진수 암호문을 복호화 하여 반환
     * @param str
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public String decrypt(String str)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        if (!"Y".equals(enabled)) {
            return str;
        }

        Key key = createKey("AES", decodeRadix(this.key, 16));

        String transformation = "AES";
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);

        // If the hex input is not a valid ciphertext for this key, doFinal throws
        // IllegalBlockSizeException or BadPaddingException. The plaintext is rebuilt with the
        // platform default charset, the same one encrypt uses in getBytes.
        byte[] output = cipher.doFinal(hexToBytes(str));
        return new String(output);
    }

    /**
     * 전달받은 평문을 암호화 하여 반환
     * @param str
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public String encrypt(String str)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        if (!"Y".equals(enabled)) {
            return str;
        }

        Key key = createKey("AES", decodeRadix(this.key, 16));

        String transformation = "AES";
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return bytesToHex(cipher.doFinal(str.getBytes()));
    }

    /**
     * init key
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }
}
