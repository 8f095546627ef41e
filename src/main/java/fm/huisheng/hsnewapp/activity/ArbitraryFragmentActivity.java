package fm.huisheng.hsnewapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.util.FragmentUtil;

/**
 * Hosts the fragment whose class name comes in "intent_params_fragment_name", with the arguments
 * of "intent_params_bundle". The root fragment is not on the back stack, so Back at the root
 * closes the activity.
 */
public class ArbitraryFragmentActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // After a restore the fragment manager brings the fragments back by itself.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra("intent_params_fragment_name");
            Bundle bundle = getIntent().getBundleExtra("intent_params_bundle");
            Fragment fragment = Fragment.instantiate(this, name);
            FragmentUtil.replaceFragment(getSupportFragmentManager(),
                    R.id.layout_fragment_container, fragment, bundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // up pops a pushed fragment, or closes the activity at the root
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
