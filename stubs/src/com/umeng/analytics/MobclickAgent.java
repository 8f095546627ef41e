package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Umeng analytics client (com.umeng.analytics.MobclickAgent). Only the calls the
 * app makes. Each call is kept, in order, in {@link #CALLS} ("resume:Cls", "pause:Cls",
 * "pageStart:Name", "pageEnd:Name", "event:id:label"); nothing leaves the machine.
 */
public class MobclickAgent {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        CALLS.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        CALLS.add("pause:" + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        CALLS.add("pageStart:" + page);
    }

    public static void onPageEnd(String page) {
        CALLS.add("pageEnd:" + page);
    }

    /**
     * The context goes unused here, while Umeng's real client uses it when recording and sending
     * the event.
     */
    public static void onEvent(Context context, String eventId, String label) {
        CALLS.add("event:" + eventId + ":" + label);
    }
}
