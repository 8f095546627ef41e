/*
 * Jackson helpers that share one configured ObjectMapper. optObject parses a string into the type
 * a TypeReference names, and toString writes an object back out. Both print the stack trace on any
 * failure and return null, so callers test for null rather than catch exceptions.
 */
package fm.huisheng.hsnewapp.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns cached lists into JSON and back. It reads and writes fields only, so a bean comes back
 * exactly as it was stored and derived getters (W.getThumbUrl, W.getDecorateContent) stay out.
 */
public class JSONUtil {

    private static final ObjectMapper sMapper = new ObjectMapper();

    static {
        // Keys with no matching field are ignored instead of failing the whole read, so JSON
        // stored with extra keys still loads.
        sMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Every accessor is switched off first and then fields alone are switched on. In the
        // reverse order the ALL setting would switch fields off again.
        sMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        sMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * Null for null, empty or unparsable input.
     */
    public static <T> T optObject(String json, TypeReference<T> type) {
        if (json == null || json.equals("")) {
            return null;
        }
        try {
            // The TypeReference keeps the generic element type, such as a List of beans, which a
            // plain Class argument would lose.
            return sMapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when the object cannot be written.
     */
    public static String toString(Object o) {
        try {
            return sMapper.writeValueAsString(o);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
