package fm.huisheng.hsnewapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.R;

/**
 * First-run guide, opened by the splash on top of MainActivity once per HSConfig.GUIDE_VERSION.
 * Closing it only finishes it, MainActivity is already below.
 */
public class GuideActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GuideScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GuideScreen");
        MobclickAgent.onPause(this);
    }
}
