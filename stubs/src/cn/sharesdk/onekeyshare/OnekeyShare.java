package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (its share sheet). Only the members
 * the app calls. show() opens a plain dialog listing the platforms and then the custom entries
 * given with setCustomerLogo. A custom entry runs its listener; a platform gets the params built
 * from what was set, passes them through the ShareContentCustomizeCallback and "shares" them with
 * Platform.share, which sends nothing.
 */
public class OnekeyShare {

    /**
     * A fixed list, whereas the real sheet lists the platforms set up in the app's ShareSDK
     * configuration.
     */
    public static final String[] PLATFORMS = {"SinaWeibo", "Wechat", "WechatMoments", "QQ", "QZone",
            "Email", "ShortMessage", "Evernote"};

    private final Platform.ShareParams mParams = new Platform.ShareParams();
    private final List<String> mCustomerLabels = new ArrayList<String>();
    private final List<View.OnClickListener> mCustomerListeners = new ArrayList<View.OnClickListener>();
    private ShareContentCustomizeCallback mCallback;
    private AlertDialog mDialog;

    /**
     * Ignores both arguments; the real OnekeyShare shows a notification with this icon and title
     * when sharing finishes.
     */
    public void setNotification(int icon, String title) {
    }

    public void setTitle(String title) {
        mParams.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        mParams.titleUrl = titleUrl;
    }

    public void setText(String text) {
        mParams.text = text;
    }

    public void setImageUrl(String imageUrl) {
        mParams.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        mParams.url = url;
    }

    public void setComment(String comment) {
        mParams.comment = comment;
    }

    public void setSite(String site) {
        mParams.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        mParams.siteUrl = siteUrl;
    }

    /** The sheet is always shown; there is no silent share here. */
    public void setSilent(boolean silent) {
    }

    /**
     * The logo bitmap is dropped, so only the label appears, as a text row after the platforms,
     * where the real sheet shows the logo as an icon.
     */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        mCustomerLabels.add(label);
        mCustomerListeners.add(listener);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        mCallback = callback;
    }

    public void show(final Context context) {
        final String[] items = new String[PLATFORMS.length + mCustomerLabels.size()];
        System.arraycopy(PLATFORMS, 0, items, 0, PLATFORMS.length);
        for (int i = 0; i < mCustomerLabels.size(); i++) {
            items[PLATFORMS.length + i] = mCustomerLabels.get(i);
        }
        mDialog = new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= PLATFORMS.length) {
                    mCustomerListeners.get(which - PLATFORMS.length).onClick(new View(context));
                } else {
                    share(new Platform(PLATFORMS[which]));
                }
            }
        }).create();
        mDialog.show();
    }

    public void finish() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void share(Platform platform) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.title = mParams.title;
        sp.titleUrl = mParams.titleUrl;
        sp.text = mParams.text;
        sp.imageUrl = mParams.imageUrl;
        sp.imagePath = mParams.imagePath;
        sp.url = mParams.url;
        sp.comment = mParams.comment;
        sp.site = mParams.site;
        sp.siteUrl = mParams.siteUrl;
        if (mCallback != null) {
            mCallback.onShare(platform, sp);
        }
        platform.share(sp);
    }
}
