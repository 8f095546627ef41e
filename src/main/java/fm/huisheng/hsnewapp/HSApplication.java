package fm.huisheng.hsnewapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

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
