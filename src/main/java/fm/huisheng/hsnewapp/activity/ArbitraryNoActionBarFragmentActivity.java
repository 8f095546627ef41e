package fm.huisheng.hsnewapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.util.FragmentUtil;

/**
 * Same as ArbitraryFragmentActivity without an action bar: the hosted fragment (PinRegisterFragment)
 * draws its own title bar and sets the result itself. The bundle may be null.
 */
public class ArbitraryNoActionBarFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra("intent_params_fragment_name");
            Bundle bundle = getIntent().getBundleExtra("intent_params_bundle");
            Fragment fragment = Fragment.instantiate(this, name);
            FragmentUtil.replaceFragment(getSupportFragmentManager(),
                    R.id.layout_fragment_container, fragment, bundle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
