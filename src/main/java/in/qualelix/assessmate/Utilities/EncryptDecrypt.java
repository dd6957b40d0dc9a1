/*
 * Encrypts and decrypts strings with AES using a key derived from a password, and converts byte
 * arrays to and from lowercase hex text. A caller builds the key with generateKey, passes it to
 * encryptMsg or decryptMsg, and can use toHex and toByte to carry the encrypted bytes as a string.
 */
package in.qualelix.assessmate.Utilities;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecrypt {

    private static final String HEX = "0123456789abcdef";

    /**
     * The MD5 digest is 16 bytes, so the password yields a 128-bit AES key, and the same password
     * gives the same key every time.
     */
    public static SecretKey generateKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {

        return new SecretKeySpec(getMD5(password), "AES");
    }

    public static byte[] encryptMsg(String message, SecretKey secret) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        // The UTF-8 bytes are padded to a whole number of 16-byte blocks, so a 5-byte message
        // encrypts to 16 bytes and a 16-byte message encrypts to 32.
        byte[] encryptedMsg = cipher.doFinal(message.getBytes("UTF-8"));
        return encryptedMsg;
    }

    // Decrypt data
    public static String decryptMsg(byte[] encryptedBytes, SecretKey secret) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidParameterSpecException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        byte[] decryptedMessage = cipher.doFinal(encryptedBytes);

        return new String(decryptedMessage, "UTF-8");
    }

    /**
     * Hashes the bytes of input in the platform default charset, and returns null only when no MD5
     * provider is available.
     */
    public static byte[] getMD5(String input) {

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            return md.digest();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }

        return null;
    }

    public static String toHex(byte[] raw) {

        if (raw == null) {
            return "";
        }

        final StringBuffer hex = new StringBuffer(2 * raw.length);

        for (int i = 0; i < raw.length; i++) {

            appendHex(hex, raw[i]);
        }

        return hex.toString();
    }

    public static void appendHex(StringBuffer sb, byte b) {

        // Writes the high nibble, then the low one. Masking after the shift drops sign extension,
        // so byte -85 (0xAB) becomes "ab".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public static byte[] toByte(String hexString) {

        // Input of odd length drops its last character. For example, "0aff" yields {10, -1},
        // because 0xff is 255 and byteValue wraps it to -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {

            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return result;
    }
}
