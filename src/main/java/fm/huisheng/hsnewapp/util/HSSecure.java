package fm.huisheng.hsnewapp.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Formatter;

public class HSSecure {
    private static String nonce;

    public static String md5(String paramString) {
        String returnStr;
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(paramString.getBytes(Charset.forName("UTF-8")));
            byte[] arrayOfByte = localMessageDigest.digest();
            Formatter localFormatter = new Formatter();
            for (int i = 0; i < 16; i++) {
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = Byte.valueOf(arrayOfByte[i]);
                localFormatter.format("%02x", arrayOfObject);
            }
            returnStr = localFormatter.toString();
            localFormatter.close();
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            localNoSuchAlgorithmException.printStackTrace();
            returnStr = "";
        }
        return returnStr;
    }


    public static String nonce() {
        if (nonce == null) {
            nonce = new BigInteger(130, new SecureRandom()).toString(32).replace("/", "w").toUpperCase();
        }
        return nonce;
    }

    public static String genEncodedPin(String pin) {
        if (pin == null || pin.equals("")) {
            return null;
        }
        return md5(pin);
    }

}
