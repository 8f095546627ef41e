package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.postAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import fm.huisheng.hsnewapp.activity.GuideActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.activity.SplashActivity;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.fragments.WHomeNewFragment;
import fm.huisheng.hsnewapp.fragments.WHotFramgent;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.widget.MainLeftDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash opens the home screen, whose hot tab lists the server's whispers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
    }

    @Test
    public void splashOpensHomeWithHotWhispers() throws Exception {
        String posted = "J1 first whisper";
        postAs("j1-poster", posted);

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing() ? true : null;
            }
        });
        // the first run also opens the guide on top of the home screen
        Intent guide = shadowOf(splash).getNextStartedActivity();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(MainLeftDrawer.FragmentHome, main.getLeftDrawer().getCurrentFragment());
        final WHomeNewFragment home = (WHomeNewFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.w_fragment_holder);
        assertEquals(4, home.getViewPager().getAdapter().getCount());
        assertEquals(0, home.getViewPager().getCurrentItem());

        List<Integer> shown = await(new Callable<List<Integer>>() {
            public List<Integer> call() {
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof WHotFramgent && f.getView() != null) {
                        WAdapter adapter = (WAdapter) ((LoadMoreGridView) f.getView().findViewById(R.id.w_gv))
                                .getGridView().getAdapter();
                        List<Integer> ids = new ArrayList<Integer>();
                        for (ShowData d : adapter.getAllData()) {
                            if (d instanceof W) {
                                ids.add(((W) d).getId());
                            }
                        }
                        return ids.isEmpty() ? null : ids;
                    }
                }
                return null;
            }
        });
        JSONArray hot = api("/api/whisper/hot", "page", "1").getJSONObject("data").getJSONArray("data");
        List<Integer> held = new ArrayList<Integer>();
        for (int i = 0; i < hot.length(); i++) {
            held.add(hot.getJSONObject(i).getInt("id"));
        }
        assertTrue(held.size() > 0);
        assertEquals(held, shown);
    }
}
