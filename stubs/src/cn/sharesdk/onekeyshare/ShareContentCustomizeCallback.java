package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's cn.sharesdk.onekeyshare.ShareContentCustomizeCallback: lets the app
 * change the params for the platform the user picked, before they are shared.
 */
public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
