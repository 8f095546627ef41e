/*
 * Shows the splash screen while an unread-message refresh runs, then opens MainActivity once the
 * refresh has called back and at least SPLASH_DISPLAY_LENGHT ms have passed since onCreate.
 * onCreate puts the school name in the title when a school setting exists, shows a channel badge
 * when the "is_first" preference is "1", and starts the refresh with mListener. onStop unregisters
 * the listener, so onRestart asks again until the refreshed flag is set. When the listener fires,
 * it starts MainActivity, finishes the splash and may also open the guide screen.
 */
package fm.huisheng.hsnewapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.HSConfig;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshMessage;
import fm.huisheng.hsnewapp.data.School;
import fm.huisheng.hsnewapp.data.SchoolConfig;
import fm.huisheng.hsnewapp.data.WPrefs;

public class SplashActivity extends Activity {

    /**
     * Minimum time in milliseconds that the splash stays up, counted from startTime; the listener
     * waits out whatever is left.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1500;

    /**
     * Wall-clock time taken in onCreate just before the refresh starts, so the elapsed time seen
     * by the listener includes the wait for the refresh.
     */
    private long startTime = 0;
    /** Set once the first refresh has called back. */
    private boolean refreshed = false;
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The layout's default title stays unless a school preference exists and the stored school
        // name is non-null and non-empty; the name then gets a fixed suffix.
        if (School.prefHasSchoolSetting(HSApplication.getInstance().getApplicationContext())) {
            TextView tv = (TextView) findViewById(R.id.xs_splash_title);
            School me = SchoolConfig.getSchoolData(HSApplication.getInstance().getApplicationContext());
            if (null != me.getName() && !me.getName().equals("")) {
                tv.setText(me.getName() + "· 校园版");
            }
        }
        // Badges show only while "is_first" reads "1". The channel defaults to the empty string,
        // so an unset channel matches no badge, and several channel values share the baidu badge.
        if (WPrefs.prefs(this).getString("is_first","0").equals("1")) {
            if (WPrefs.prefs(this).getString("channel","").equals("wandoujia"))
                findViewById(R.id.xs_splash_wandoujia).setVisibility(View.VISIBLE);
            if (WPrefs.prefs(this).getString("channel","").equals("qihu360"))
                findViewById(R.id.xs_splash_360).setVisibility(View.VISIBLE);
            if (WPrefs.prefs(this).getString("channel","").equals("baidu") ||
                    WPrefs.prefs(this).getString("channel","").equals("hiapk") ||
                    WPrefs.prefs(this).getString("channel","").equals("baidu91"))
                findViewById(R.id.xs_splash_baidu).setVisibility(View.VISIBLE);
            if (WPrefs.prefs(this).getString("channel","").equals("lenovo"))
                findViewById(R.id.xs_splash_lenovo).setVisibility(View.VISIBLE);
        }
        startTime = System.currentTimeMillis();
        // The refreshed counts are not used here; the callback only serves as the signal to leave
        // the splash.
        XshMessage.getInstance().refreshMessagesWithLisenter(mListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A callback that comes after this point is not delivered to the splash, which is why
        // onRestart asks again.
        XshMessage.getInstance().removeOnUnreadMessageRefreshListener(mListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A refresh that came while stopped was not heard, so the splash listens and asks again.
        if (!refreshed) {
            XshMessage.getInstance().refreshMessagesWithLisenter(mListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // back is swallowed while the splash screen is shown
                return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    private void firstTimeGuide() {
        // The stored version defaults to 0, so a first run sees the guide whenever GUIDE_VERSION
        // is above 0. The new version is committed before the guide starts so the guide is not
        // shown again, while GUIDE_DEBUG forces it on every launch.
        int guide_version = WPrefs.prefs(this).getInt("xs_guide_version", 0);
        if (guide_version < HSConfig.GUIDE_VERSION || HSConfig.GUIDE_DEBUG) {
            WPrefs.prefs(this).edit().putInt("xs_guide_version", HSConfig.GUIDE_VERSION).commit();
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Leaves the splash when the refresh reports back; the two counts it receives are ignored.
     */
    private XshMessage.OnUnreadMessageRefreshListener mListener =
        new XshMessage.OnUnreadMessageRefreshListener() {
            @Override
            public void refreshMessages(int message, int notification) {
                // Set before any navigation, so an onRestart during the delay below does not start
                // a second refresh.
                refreshed = true;
                long diff= System.currentTimeMillis()-startTime;
                // Example: a callback at 2000 ms leaves at once, while one at 600 ms posts a delay
                // of 1500 - 600 = 900 ms; exactly 1500 ms takes the delayed branch with a zero
                // delay.
                if (diff > SPLASH_DISPLAY_LENGHT) {
                    Intent mainIntent = new Intent(SplashActivity.this,
                            MainActivity.class);
                    SplashActivity.this.startActivity(mainIntent);
                    SplashActivity.this.finish();
                    // finish() does not end this method, so the guide is started after
                    // MainActivity and opens on top of it.
                    firstTimeGuide();
                } else {
                    // The no-argument Handler uses the looper of the thread that delivered the
                    // callback, so the delayed navigation runs on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent mainIntent = new Intent(SplashActivity.this,
                                    MainActivity.class);
                            SplashActivity.this.startActivity(mainIntent);
                            SplashActivity.this.finish();
                            firstTimeGuide();
                        }
                    }, SPLASH_DISPLAY_LENGHT-diff);
                }
            }
        };
}
