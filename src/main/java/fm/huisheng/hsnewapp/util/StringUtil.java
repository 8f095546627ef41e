/*
 * Removes every character the regex \s matches, for example " a b\n" becomes "ab".
 */
package fm.huisheng.hsnewapp.util;

public class StringUtil {

    /**
     * Removes spaces, tabs and line breaks. Null gives "".
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("\\s", "");
    }
}
