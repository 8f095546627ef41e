/*
 * Thin wrappers over android.util.Log with two fixed tags. All output is switched off by the one
 * mutable LOG_ENABLE flag.
 */
package fm.huisheng.hsnewapp.util;

import android.util.Log;

public class MyLog {

    public static final String TAG_COMMON = "applog";
    public static final String TAG_TASK = "applog-task";

    /**
     * Public and non-final, so any code can turn every MyLog call off at runtime.
     */
    public static boolean LOG_ENABLE = true;

    public static void d(String msg) {
        if (LOG_ENABLE)
            Log.d(TAG_COMMON, msg);
    }

    public static void i(String msg) {
        if (LOG_ENABLE)
            Log.i(TAG_COMMON, msg);
    }

    public static void task(String msg) {
        if (LOG_ENABLE)
            Log.i(TAG_TASK, msg);
    }

}
