package fm.huisheng.hsnewapp;

import android.content.Context;

/**
 * Holds the application context, so code without a Context of its own (tasks, helpers, views
 * built with it) can reach it. Set once by HSApplication.onCreate, before anything else runs.
 */
public class AppContext {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Always the same object, so it can also tie loopj requests to the application.
     */
    public static Context getContext() {
        return sContext;
    }
}
