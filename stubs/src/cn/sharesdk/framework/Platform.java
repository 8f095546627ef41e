package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ShareSDK's cn.sharesdk.framework.Platform (one share target, e.g. "SinaWeibo") and
 * its Platform.ShareParams. share() sends nothing: it keeps the params in {@link #SHARED}.
 */
public class Platform {

    /** What would have been shared, in order. */
    public static final List<ShareParams> SHARED = Collections.synchronizedList(new ArrayList<ShareParams>());

    private final String mName;
    private boolean mSSO;

    public Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Stored but never read here; in ShareSDK, passing true turns off single sign-on through the
     * platform's client app.
     */
    public void SSOSetting(boolean disableSSO) {
        mSSO = disableSSO;
    }

    public void share(ShareParams params) {
        params.platform = mName;
        SHARED.add(params);
    }

    public static class ShareParams {
        public String platform;
        public String title;
        public String titleUrl;
        public String text;
        public String imageUrl;
        public String imagePath;
        public String url;
        public String comment;
        public String site;
        public String siteUrl;
    }
}
