/*
 * MD5 hex hashing of strings and PINs, plus one random nonce per process. The nonce is made on the
 * first nonce() call and cached in a static field, so every later call returns the same value.
 */
package fm.huisheng.hsnewapp.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Formatter;

public class HSSecure {
    private static String nonce;

    /**
     * Hashes the UTF-8 bytes and formats the 16 digest bytes as 32 lowercase hex chars; returns ""
     * if MD5 is unavailable.
     */
    public static String md5(String text) {
        String returnStr;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes(Charset.forName("UTF-8")));
            byte[] hash = digest.digest();
            Formatter formatter = new Formatter();
            for (int i = 0; i < 16; i++) {
                formatter.format("%02x", hash[i]);
            }
            returnStr = formatter.toString();
            formatter.close();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            returnStr = "";
        }
        return returnStr;
    }


    public static String nonce() {
        if (nonce == null) {
            // 130 random bits written in base 32, then upper-cased.
            nonce = new BigInteger(130, new SecureRandom()).toString(32).replace("/", "w").toUpperCase();
        }
        return nonce;
    }

    /**
     * Null or empty PINs give null rather than the hash of an empty string.
     */
    public static String genEncodedPin(String pin) {
        if (pin == null || pin.equals("")) {
            return null;
        }
        return md5(pin);
    }

}
