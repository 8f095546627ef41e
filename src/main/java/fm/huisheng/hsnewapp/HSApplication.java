package fm.huisheng.hsnewapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import fm.huisheng.hsnewapp.data.SchoolConfig;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.util.HSSecure;

import java.util.HashSet;
import java.util.Set;

public class HSApplication extends Application {

    /**
     * Version number times 100 (1.00 is 100). The server's data.v uses the same numbering.
     */
    public static int VER = 100;
    public static String V = String.format("%.2f", VER / 100f);
    /**
     * Screen width in pixels, set in onCreate.
     */
    public static int device_width;
    public static Handler mainHandler;

    private static HSApplication sInstance;

    public ImageLoader imageLoader;

    private String mDid;
    private volatile String mToken;
    private volatile String mUserId;
    private final Set<Integer> mDeletedIds = new HashSet<Integer>();
    private boolean mNeedRefreshList = false;
    private int mPhotoType;

    /**
     * Set first thing in onCreate, so it is never null once the app runs.
     */
    public static HSApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return AppContext.getContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AppContext.init(this);
        // ImageMgr builds its loader with AppContext, so it comes after it.
        imageLoader = ImageMgr.getInstance().getImageLoader();
        device_width = getResources().getDisplayMetrics().widthPixels;
        mainHandler = new Handler(Looper.getMainLooper());
        mDid = loadDid();
        storeChannel();
        // a campus channel's build starts with its school set
        SchoolConfig.autoUpdateSchoolDataWithChannel(this);
    }

    /**
     * The distribution channel comes from the manifest's HS_CHANNEL meta-data. "is_first" is "1"
     * on the first run only, so the splash shows the store badge once.
     */
    private void storeChannel() {
        SharedPreferences prefs = WPrefs.prefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getString("HS_CHANNEL") != null) {
                editor.putString("channel", meta.getString("HS_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // own package: always found
        }
        editor.putString("is_first", prefs.contains("is_first") ? "0" : "1").commit();
    }

    /**
     * The device id is made once and kept in the prefs, so "my" posts stay mine across launches.
     */
    private String loadDid() {
        SharedPreferences prefs = WPrefs.prefs(this);
        String did = prefs.getString("did", null);
        if (did == null) {
            did = HSSecure.nonce();
            prefs.edit().putString("did", did).commit();
        }
        return did;
    }

    public String getDid() {
        return mDid;
    }

    /**
     * Null until /api/user/create has answered.
     */
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void addDeletedId(int id) {
        mDeletedIds.add(id);
    }

    public void setNeedRefreshList(boolean needRefreshList) {
        mNeedRefreshList = needRefreshList;
    }

    /**
     * One of the HSConfig.PHOTO_TYPE_* values.
     */
    public void setPhotoType(int photoType) {
        mPhotoType = photoType;
    }
}
