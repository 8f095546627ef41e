package it.sauronsoftware.base64;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for it.sauronsoftware.base64.Base64 (Sauron Software's Base64 library). Only
 * encode(String, String) is called (util/HSHelper.qiniuSafeEncode); it hands on to Android's
 * Base64 (standard alphabet, no line breaks).
 */
public class Base64 {

    public static String encode(String string, String charset) {
        try {
            return android.util.Base64.encodeToString(string.getBytes(charset), android.util.Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported charset: " + charset, e);
        }
    }
}
