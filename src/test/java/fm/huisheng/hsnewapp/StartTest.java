/*
 * Checks the launch path end to end against the server. The first test posts a whisper and lets
 * the splash finish, then reads the two intents it started, in order: the guide, then the home
 * screen. It then builds the home screen, checks its pager and polls the hot tab's adapter until
 * it holds whispers, and compares their ids with page 1 of the server's hot list. The second test
 * holds the unread-count request on a latch and sends the splash to the background before the
 * answer comes. Once the refresh broadcast has arrived and the splash is brought back, the splash
 * must still finish.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.postAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.activity.GuideActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.activity.SplashActivity;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.fragments.WHomeNewFragment;
import fm.huisheng.hsnewapp.fragments.WHotFramgent;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.widget.MainLeftDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1: the splash opens the home screen, whose hot tab lists the server's whispers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void fresh() throws Exception {
        // Runs before each test, so every launch is a first run, which is why the first test
        // expects the guide.
        Jobs.freshApp();
    }

    @Test
    public void splashOpensHomeWithHotWhispers() throws Exception {
        String posted = "J1 first whisper";
        // Gives the server a whisper, under its own poster account, before the app starts.
        postAs("j1-poster", posted);

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing() ? true : null;
            }
        });
        // the first run also opens the guide on top of the home screen
        Intent guide = shadowOf(splash).getNextStartedActivity();
        // Intents come out in the order they were started, so the guide is popped first and the
        // home screen second.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The drawer starts on its home entry, whose fragment sits in w_fragment_holder.
        assertEquals(MainLeftDrawer.FragmentHome, main.getLeftDrawer().getCurrentFragment());
        final WHomeNewFragment home = (WHomeNewFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.w_fragment_holder);
        // The pager has four pages, and the first one is selected.
        assertEquals(4, home.getViewPager().getAdapter().getCount());
        assertEquals(0, home.getViewPager().getCurrentItem());

        // Polls the pager's child fragments for a WHotFramgent whose view exists and collects the
        // ids of the W items its grid adapter holds. It answers null while there are none, so the
        // wait goes on, and non-W ShowData entries are ignored.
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
        // Page 1 of the server's hot list, read straight from the API; the nested data.data array
        // holds the whispers.
        JSONArray hot = api("/api/whisper/hot", "page", "1").getJSONObject("data").getJSONArray("data");
        List<Integer> held = new ArrayList<Integer>();
        for (int i = 0; i < hot.length(); i++) {
            held.add(hot.getJSONObject(i).getInt("id"));
        }
        assertTrue(held.size() > 0);
        // This is list equality, so the hot tab must show exactly that page's whispers, in the
        // server's order, with nothing added or left out.
        assertEquals(held, shown);
    }

    @Test
    public void splashLeftBeforeItsFirstRefreshOpensHomeOnReturn() throws Exception {
        // the unread counts come back only once the user has switched away
        final String unread = "https://api.example/api/user/unread";
        final CountDownLatch answer = new CountDownLatch(1);
        // Submitted under the unread request's key. Its background step waits on the latch for up
        // to 30 seconds and returns null, so it completes only after countDown or the timeout.
        XshTaskQueue.getInstance().submit(unread, new XshTaskQueue.ApiAsyncTask() {
            protected PostResult doInBackground(Void... v) {
                try {
                    answer.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // cancelled
                }
                return null;
            }

            public String getRequestKey() {
                return unread;
            }
        }, false);
        // A one-element array, because the anonymous receiver can only change an effectively final
        // local through its contents.
        final boolean[] refreshed = { false };
        // The local broadcast that signals the unread counts were refreshed; receiving it shows
        // the held answer has been handled.
        LocalBroadcastManager.getInstance(HSApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = true;
            }
        }, new IntentFilter("refresh_unread_message"));
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is paused and stopped while the unread answer is still held back.
        c.pause().stop();
        // Releasing the latch only now makes the answer arrive while the splash is in the
        // background.
        answer.countDown();
        await(() -> refreshed[0]);
        // The test passes only if the splash finishes after it has been restarted and resumed.
        c.restart().resume();
        final SplashActivity splash = c.get();
        await(() -> splash.isFinishing());
    }
}
