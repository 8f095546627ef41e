/*
 * Gives every Robolectric test of the app a clean start and the means to drive it. freshApp resets
 * process-wide state through static fields and reflection. idle and await move the paused main
 * looper's clock forward until a condition holds, and pull sends a drag gesture. api, post, postAs
 * and http talk to the server directly as any device id. Tests call freshApp first, act through
 * the screens, then check the server's answers with these helpers. settle and await give up after
 * 60 s of wall time rather than hang.
 */
package fm.huisheng.hsnewapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.ui.Pin;
import fm.huisheng.hsnewapp.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/** What the job tests share: a fresh app per test, the main looper run until, the server as another device. */
final class Jobs {

    /**
     * Only static helpers; no instance is made.
     */
    private Jobs() {
    }

    /**
     * App singletons outlive a test: each test starts with the stand-in server up, the work of earlier tests
     * ended, a device of its own (the device id is made once per process), no location fix, the PIN pad locked,
     * a phone's touch mode, and no local receivers of screens earlier tests left open.
     */
    static void freshApp() throws Exception {
        // The server has to be answering before any request made by the steps below or by the
        // test.
        StandIn.ensureRunning();
        // settle runs before the device id changes, so work still under way cannot reach the
        // server as the new device.
        settle();
        as(UUID.randomUUID().toString());
        // a new device starts with no cached feeds or inbox (the cache keys hold no device id)
        FileUtil.cleanupFolder(new File(HSApplication.getInstance().getFilesDir(), "kvcache").getPath(), false);
        // Screens left open by earlier tests keep their receivers on the old manager, which no new
        // broadcast reaches.
        noLocalReceivers();
        noFix();
        // a phone's user touches: no item of a list is selected, so a list keeps its place when it grows
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        Pin.setValidated(false);
        MainActivity.forceShowPin = false;
    }

    /**
     * Waits until the tasks that earlier tests started have ended, then drops what they posted back: screens
     * still loading would otherwise ask the server as this test's device.
     */
    private static void settle() throws Exception {
        // Background work runs on two pools: AsyncTask's shared pool and HSRemote's private
        // mExecutor, read by reflection. Renaming that field breaks this line at run time.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Field f = HSRemote.class.getDeclaredField("mExecutor");
        f.setAccessible(true);
        ThreadPoolExecutor remote = (ThreadPoolExecutor) f.get(HSRemote.remote());
        // Polls every 50 ms by wall time, not looper time, because the workers are real threads;
        // after 60 s it fails instead of hanging.
        for (long end = System.currentTimeMillis() + 60000; tasks.getActiveCount() + remote.getActiveCount() > 0;
                Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("tasks of earlier tests still run");
            }
        }
        // Resetting the queue drops callbacks the finished tasks posted to the main thread, so
        // none of them runs inside this test.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
    }

    /** Receivers of screens left open get no later local broadcasts. */
    static void noLocalReceivers() throws Exception {
        // Clearing the singleton field makes the next getInstance build a new manager with no
        // receivers. MessageJobsTest.fetches spots that change by instance.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    /** No location fix, none on its way. */
    static void noFix() {
        // The cached fix, the ls list and the requesting flag are reset together, so no request
        // counts as pending.
        WLocation.l = null;
        WLocation.ls.clear();
        WLocation.requesting = false;
    }

    /** From now on the app acts as the device with this id. */
    static void as(String did) throws Exception {
        // Sets the private field directly; me() and every screen read it back through getDid.
        Field f = HSApplication.class.getDeclaredField("mDid");
        f.setAccessible(true);
        f.set(HSApplication.getInstance(), did);
    }

    /** The device signed in, as the start leaves it: the app holds its account's token. */
    static void signedIn() throws Exception {
        // Creates an account for the current did and stores data.token, so call as() first if the
        // device is to change.
        HSApplication.getInstance().setToken(api("/api/user/create", "did", me()).getJSONObject("data").getString("token"));
    }

    static String me() {
        // The random id freshApp set, or the last one given to as().
        return HSApplication.getInstance().getDid();
    }

    static void idle(long ms) {
        // Runs everything due on the paused main looper within the next ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and its clock) until the value is there (not null, not false). */
    static <T> T await(Callable<T> c) throws Exception {
        // Steps the clock by 100 ms per round.
        return await(100, c);
    }

    /** The same, the clock stepping by ms each round. */
    static <T> T await(long ms, Callable<T> c) throws Exception {
        // Each round moves the looper clock by ms and then asks c, sleeping 50 ms of real time so
        // worker threads can progress. Boolean.FALSE counts as not there, so the lambdas `x ? true
        // : null` and `x` wait alike. The loop fails after 60 s of wall time.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(ms);
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The same wait for a boolean, with the value dropped.
     */
    static void until(Callable<Boolean> c) throws Exception {
        await(c);
    }

    /** Drags the layout down by half its height, from its middle (below any header, which does not pull). */
    static void pull(View layout) {
        // Each obtain reads the running t as down time before `t += 20` gives the event time, so
        // successive events are 20 ms apart.
        long t = SystemClock.uptimeMillis();
        int h = layout.getHeight();
        // With a height of 800: down at y 400, a first move to 430 (30 px, past the touch slop),
        // then to 800 and up there. That is a 400 px drag, with x fixed at 50.
        int[][] moves = { { MotionEvent.ACTION_DOWN, h / 2 }, { MotionEvent.ACTION_MOVE, h / 2 + 30 },
                { MotionEvent.ACTION_MOVE, h }, { MotionEvent.ACTION_UP, h } };
        for (int[] m : moves) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, m[0], 50, m[1], 0));
        }
    }

    /** A form POST to the server as any device; kv: the fields. */
    static JSONObject api(String path, String... kv) throws Exception {
        // Every form starts with devicetype=1. kv holds name/value pairs: only the values are
        // URL-encoded, and an odd length fails with ArrayIndexOutOfBoundsException.
        StringBuilder form = new StringBuilder("devicetype=1");
        for (int i = 0; i < kv.length; i += 2) {
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The whole answer is parsed as JSON; a body that is not JSON throws JSONException.
        return new JSONObject(http(path, "application/x-www-form-urlencoded",
                form.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Posts a whisper as that device (a reply when parent is not -1); returns its id. */
    static int post(String did, String content, int parent) throws Exception {
        // The parent id goes as comment_to_id in decimal, -1 included.
        return postAs(did, content, "comment_to_id", "" + parent).getInt("id");
    }

    /** Posts a whisper as that device, straight to the server; kv: further fields. Returns the new whisper. */
    static JSONObject postAs(String did, String content, String... kv) throws Exception {
        // With no picture given, the file part carries the UTF-8 bytes of the word "image".
        return postAs("image".getBytes(StandardCharsets.UTF_8), did, content, kv);
    }

    static JSONObject postAs(byte[] picture, String did, String content, String... kv) throws Exception {
        // Builds the multipart body by hand with the fixed boundary b. Each field becomes a part,
        // followed by the file part (name file, filename w.jpg), the raw picture bytes and the
        // closing --b--.
        StringBuilder b = new StringBuilder(part("did", did)).append(part("content", content));
        for (int i = 0; i < kv.length; i += 2) {
            b.append(part(kv[i], kv[i + 1]));
        }
        b.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"w.jpg\"\r\n\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(b.toString().getBytes(StandardCharsets.UTF_8));
        body.write(picture);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // Returns the answer's data object, which is the new whisper.
        return new JSONObject(http("/api/whisper/post", "multipart/form-data; boundary=b", body.toByteArray()))
                .getJSONObject("data");
    }

    private static String part(String name, String value) {
        // One text part: boundary line, disposition header, blank line, value, CRLF.
        return "--b\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    /** POST when there is a body, else GET; a path goes to http://api.example. */
    static String http(String url, String type, byte[] body) throws Exception {
        // A string starting with / is put after the API host; anything else is used as a full URL.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? "http://api.example" + url : url)
                .openConnection();
        // With no body, no output is opened and HttpURLConnection sends a GET; setDoOutput turns
        // the request into a POST.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getInputStream throws IOException for an error status, so the caller fails instead of
        // receiving the error text.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
