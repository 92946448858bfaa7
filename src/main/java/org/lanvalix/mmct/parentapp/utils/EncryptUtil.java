/*
 * Encrypts and decrypts bytes and text with AES under a key built from a password string, with the
 * String overloads converting through UTF-8 and Base64. The byte overloads do the cipher work. The
 * String overloads wrap them and turn any failure into a null result. A second group reads data in
 * an older layout, AES in ECB mode with PKCS5 padding, keyed either by the padded password or by a
 * key from InsecureSHA1PRNGKeyDerivator. The InsecureKey variants throw instead of returning null,
 * and they reject decrypted text that holds characters from '~' upward.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
    /**
     * Transformation for the encrypt and decrypt byte overloads; decryptInsecureKeyData names the
     * same transformation as a literal instead.
     */
    private static final String CipherMode = "AES/GCM/NoPadding";
    private static final String OldCipherMode = "AES/ECB/PKCS5Padding";

    /**
     * Turns a password into 16 characters: null counts as empty, shorter input is right-padded
     * with '0' and longer input is cut to its first 16 characters, e.g. "abc" becomes
     * "abc0000000000000". Sixteen single-byte characters give the 16 UTF-8 bytes of an AES-128
     * key.
     */
    private static SecretKeySpec createKey(String password) {
        byte[] data = null;
        if (password == null) {
            password = "";
        }
        StringBuffer sb = new StringBuffer(16);
        sb.append(password);
        while (sb.length() < 16) {
            sb.append("0");
        }
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(data, "AES");
    }

    public static byte[] encrypt(byte[] clear, String password) {
        try {

            SecretKeySpec skeySpec = createKey(password);
            // The IV is the first 16 bytes of the key itself, so encrypt and decrypt both rebuild
            // it from the password alone and nothing but the ciphertext has to be stored.
            IvParameterSpec iv = new IvParameterSpec(skeySpec.getEncoded(), 0, 16);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(clear);
            return encrypted;
        } catch (Exception e) {
            // Failures are printed, not thrown, so every caller has to check for null.
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt(byte[] encrypted, String password) {
        try {
            SecretKeySpec skeySpec = createKey(password);

            IvParameterSpec iv = new IvParameterSpec(skeySpec.getEncoded(), 0, 16);

            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE,
                    skeySpec, iv);
            // In GCM mode doFinal verifies the authentication tag, so a wrong password or altered
            // bytes make it throw and the catch below returns null.
            byte[] original = cipher.doFinal(encrypted);

            return original;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static String encrypt(String cleartext, String password) {
        byte[] cbFile = null;

        try {
            // A null cleartext throws here; the exception is printed and the null array goes on to
            // the byte overload, where Cipher.doFinal rejects it and the catch returns null.
            cbFile = cleartext.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        cbFile = EncryptUtil.encrypt(cbFile, password);
        if (cbFile == null) {
            return null;
        }

        // NO_WRAP keeps the Base64 output on a single line, and decrypt decodes with the same
        // flag.
        String encodedAES256Text = Base64.encodeToString(cbFile, Base64.NO_WRAP);

        return encodedAES256Text;
    }

    public static String decrypt(String encrypted, String password) {

        byte[] cbFile = null;

        try {
            // Input that is not valid Base64 makes decode throw; cbFile then stays null and the
            // byte overload returns null for it.
            cbFile = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cbFile = EncryptUtil.decrypt(cbFile, password);
        if (cbFile == null) {
            return null;
        }

        String cleartext = null;
        try {
            cleartext = new String(cbFile, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return cleartext;

    }

    /*
     *
     * byte array to upper-case hex string
     *
     * @param cbs input byte array data
     * @return result hex string, two digits per byte
     */

    public static String byte2hex(byte[] cbs) {
        // Each byte becomes two hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
        StringBuffer sb = new StringBuffer(cbs.length * 2);
        String tmp = "";
        for (int j = 0; j < cbs.length; j++) {
            // Masking with 0xFF stops sign extension; without it (byte) 0xFF would print as
            // ffffffff.
            tmp = java.lang.Integer.toHexString(cbs[j] & 0XFF);
            // toHexString drops the leading zero, so single digits are padded to keep two
            // characters per byte.
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }

        return sb.toString().toUpperCase();
    }


    /*
     *
     * hex string to byte array
     *
     * @param sHex input hex string data
     * @return result byte array data, empty if the input is null or shorter than two characters
     */
    private static byte[] hex2byte(String sHex) {
        if (sHex == null || sHex.length() < 2) {
            return new byte[0];
        }
        sHex = sHex.toLowerCase();
        // An odd-length string loses its last character, e.g. "a1b" yields one byte from "a1"; a
        // pair that is not hex makes parseInt throw NumberFormatException.
        byte[] cb = new byte[sHex.length() / 2];
        for (int j = 0; j < cb.length; j++) {
            cb[j] = (byte) (Integer.parseInt(sHex.substring(j * 2, j * 2 + 2), 16) & 0xFF);
        }
        return cb;
    }


    public static String decryptInsecureKeyData(String encryptedData, String key) throws IllegalBlockSizeException, BadPaddingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] originalValue = Base64.decode(encryptedData, Base64.DEFAULT);
        // Two values come from the same key string: a 16-byte AES key from
        // InsecureSHA1PRNGKeyDerivator, and the IV, which is the padded 16-character form from
        // createKey, as in decrypt.
        byte[] keyValue = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(key.getBytes(StandardCharsets.UTF_8), 16);
        SecretKeySpec sk = new SecretKeySpec(keyValue, "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec skeySpec = createKey(key);
        IvParameterSpec iv = new IvParameterSpec(skeySpec.getEncoded(), 0, 16);
        c.init(Cipher.DECRYPT_MODE, sk, iv);

        // A tag mismatch makes doFinal throw, and unlike decrypt the exception reaches the caller.
        byte[] result = c.doFinal(originalValue);
        String origString = new String(result, StandardCharsets.UTF_8);


        // Treat output containing characters from '~' upward as a failed decryption
        if (Pattern.compile("^.*[\\u007e-\\uffff]+.*$").matcher(origString).matches()) {
            throw new BadPaddingException();
        }

        return new String(result, StandardCharsets.UTF_8);
    }

    public static String decryptInsecureKeyDataOldEncrypt(String encryptedData, String key) throws IllegalBlockSizeException, BadPaddingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] originalValue = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] keyValue = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(key.getBytes(StandardCharsets.UTF_8), 16);
        SecretKeySpec sk = new SecretKeySpec(keyValue, "AES");
        // Same steps as decryptInsecureKeyData but in the ECB layout: the derived key alone, with
        // PKCS5 padding.
        Cipher c = Cipher.getInstance(OldCipherMode);
        // ECB takes no IV, so init gets only the key; a wrong key usually surfaces as
        // BadPaddingException from doFinal.
        c.init(Cipher.DECRYPT_MODE, sk);

        byte[] result = c.doFinal(originalValue);
        String origString = new String(result, StandardCharsets.UTF_8);


        // Treat output containing characters from '~' upward as a failed decryption
        if (Pattern.compile("^.*[\\u007e-\\uffff]+.*$").matcher(origString).matches()) {
            throw new BadPaddingException();
        }

        return new String(result, StandardCharsets.UTF_8);
    }

    public static String decryptOldEncrypt(String encrypted, String password) {

        byte[] cbFile = null;

        try {
            cbFile = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mirrors decrypt(String) but hands the bytes to the ECB overload, for text stored under
        // OldCipherMode.
        cbFile = EncryptUtil.decryptOldEncrypt(cbFile, password);
        if (cbFile == null) {
            return null;
        }

        String cleartext = null;
        try {
            cleartext = new String(cbFile, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return cleartext;

    }

    /**
     * Reads data written with OldCipherMode under the padded password from createKey; ECB needs no
     * IV, and a padding or key error is printed and turned into null.
     */
    public static byte[] decryptOldEncrypt(byte[] encrypted, String password) {
        try {
            SecretKeySpec skeySpec = createKey(password);
            Cipher cipher = Cipher.getInstance(OldCipherMode);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(encrypted);
            return original;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
