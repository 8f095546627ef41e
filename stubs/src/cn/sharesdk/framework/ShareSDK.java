package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (a social sharing SDK). Only the calls
 * the app makes. There is no service to start or stop and nothing about the device is reported,
 * so these calls have nothing to do.
 */
public class ShareSDK {

    /**
     * Empty here, whereas ShareSDK's initSDK sets up the SDK.
     */
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static void setNetworkDevInfoEnable(boolean enable) {
    }
}
