package fm.huisheng.hsnewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash opens the home screen, whose hot tab lists the server's whispers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensHomeWithHotWhispers() throws Exception {
        StandIn.ensureRunning();
        String posted = "J1 first whisper";
        server("/api/whisper/post", "multipart/form-data; boundary=b", ("--b\r\n"
                + "Content-Disposition: form-data; name=\"did\"\r\n\r\nj1-poster\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"content\"\r\n\r\n" + posted + "\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"w.jpg\"\r\n\r\nimage\r\n--b--\r\n")
                .getBytes(StandardCharsets.UTF_8));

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
        JSONArray hot = new JSONObject(server("/api/whisper/hot", "application/x-www-form-urlencoded",
                "devicetype=1&page=1".getBytes(StandardCharsets.UTF_8))).getJSONObject("data").getJSONArray("data");
        List<Integer> held = new ArrayList<Integer>();
        for (int i = 0; i < hot.length(); i++) {
            held.add(hot.getJSONObject(i).getInt("id"));
        }
        assertTrue(held.size() > 0);
        assertEquals(held, shown);
    }

    /** Runs the main looper (and its clock) until the value is there. */
    static <T> T await(Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = c.call();
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("timed out");
    }

    private static String server(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
