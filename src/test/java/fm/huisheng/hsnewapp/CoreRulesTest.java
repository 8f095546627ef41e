/*
 * Checks core rules under Robolectric: PIN storage and the registered flag, MD5 hashing, the
 * PIN-reset lock, KVCache expiry, null-on-failure JSON parsing, object serialization round trips,
 * per-key ordering in XshTaskQueue, and the XshMessage unread callback. KVCache, XshTaskQueue and
 * XshMessage are singletons shared across tests, so each test uses its own keys (t1, k1, k2).
 * Background work reports back through the main looper, which only runs when drained. The await
 * helper therefore polls its condition and idles the looper between checks.
 */
package fm.huisheng.hsnewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;

import fm.huisheng.hsnewapp.api.ApiResponse;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.HSSecure;
import fm.huisheng.hsnewapp.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** Runs main-thread messages until the condition holds (tasks finish on other threads). */
    private static void await(Callable<Boolean> done) throws Exception {
        // The 30 second deadline turns a condition that never holds into a failed assertion
        // instead of a hung test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Idling runs main-thread messages posted back from worker threads, such as task
            // completions, before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A task that runs until released (or interrupted by cancel). */
    static class Held extends XshTaskQueue.ApiAsyncTask {
        /**
         * The count is 1, so a single countDown lets doInBackground return.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected PostResult doInBackground(Void... v) {
            try {
                // The wait is bounded at 10 seconds, so a task that is never released still ends
                // its worker. cancel(true) interrupts it and ends the wait early.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // cancelled
            }
            // The result is unused because the tests look only at the task's status.
            return null;
        }

        @Override
        public String getRequestKey() {
            // Every Held reports the same request key. The queue key is passed to submit
            // separately.
            return "held";
        }
    }

    @Test
    public void pinIsStoredEncodedAndMarksRegistered() {
        Context c = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so no PIN is stored yet.
        assertFalse(WPrefs.isRegistered(c));
        WPrefs.pin(c, "1234");
        // Pin compares genEncodedPin(typed) with the stored value
        assertEquals(HSSecure.genEncodedPin("1234"), WPrefs.pin(c));
        assertTrue(WPrefs.isRegistered(c));
    }

    @Test
    public void md5HashesTheWholeText() {
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", HSSecure.md5("1234"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", HSSecure.md5("中文"));
    }

    @Test
    public void wrongAnswerLocksPinReset() {
        assertEquals("", WPrefs.getResetLimitTime());
        WPrefs.setResetPinLimitTime();
        assertNotEquals("", WPrefs.getResetLimitTime());
    }

    @Test
    public void kvCacheExpiresAndEmptyValueInvalidates() throws Exception {
        KVCache kv = KVCache.getInstance();
        kv.set("t1", "v");
        // The third argument is the maximum age in seconds, checked on each read; 60 accepts the
        // entry just written.
        assertEquals("v", kv.get("t1", "def", 60));
        Thread.sleep(1100);
        // About 1.1 seconds after the write, a 1 second limit rejects the entry and the default
        // comes back.
        assertEquals("def", kv.get("t1", "def", 1));
        // The same entry is still served under a 60 second limit, so the expired read did not
        // remove it.
        assertEquals("v", kv.get("t1", "def", 60));
        // Storing an empty value makes later reads fall back to the default.
        kv.set("t1", "");
        assertEquals("def", kv.get("t1", "def", 60));
    }

    @Test
    public void jsonUtilGivesNullOnBadInput() {
        TypeReference<List<String>> type = new TypeReference<List<String>>() {
        };
        // Null, empty, truncated and wrongly shaped input (an object where a list is expected) all
        // yield null rather than throwing.
        assertNull(JSONUtil.optObject(null, type));
        assertNull(JSONUtil.optObject("", type));
        assertNull(JSONUtil.optObject("[\"a\",", type));
        assertNull(JSONUtil.optObject("{\"a\":1}", type));
    }

    @Test
    public void apiResponseGivesNullOnBadInputOrMissingKey() {
        TypeReference<List<String>> type = new TypeReference<List<String>>() {
        };
        assertNull(new ApiResponse<List<String>>(null).getArray(type));
        assertNull(new ApiResponse<List<String>>("[\"a\",").getArray(type));
        // The response parses, but data has no topics key, so the result is null.
        assertNull(new ApiResponse<List<String>>("{\"success\":true,\"data\":{}}").getDataWithKey(type, "topics"));
    }

    @Test
    public void serializedObjectReadsBack() throws Exception {
        ArrayList<String> li = new ArrayList<String>(Arrays.asList("海报", "a"));
        // Order and non-ASCII elements survive the toString/fromString round trip.
        assertEquals(li, HSHelper.fromString(HSHelper.toString(li)));
    }

    @Test
    public void queueRunsSameKeyInOrderAndOnce() throws Exception {
        final Held a = new Held(), b = new Held();
        XshTaskQueue q = XshTaskQueue.getInstance();
        q.submit("k1", a, false);
        q.submit("k1", b, false);
        // Submitting a task that is already running must not start it again.
        q.submit("k1", a, false); // already running: no second run
        assertEquals(AsyncTask.Status.RUNNING, a.getStatus());
        // b stays pending because key k1 is busy with a.
        assertEquals(AsyncTask.Status.PENDING, b.getStatus());
        a.release.countDown();
        // b can only leave PENDING after a finishes and the queue moves on.
        await(() -> b.getStatus() != AsyncTask.Status.PENDING);
        assertEquals(AsyncTask.Status.FINISHED, a.getStatus());
        // Release b so its worker thread does not sit out the 10 second wait.
        b.release.countDown();
    }

    @Test
    public void cancelledTaskMovesQueueOn() throws Exception {
        final Held a = new Held(), b = new Held();
        XshTaskQueue.getInstance().submit("k2", a, false);
        XshTaskQueue.getInstance().submit("k2", b, false);
        // cancel(true) interrupts a's wait; the queue must still start b afterwards.
        a.cancel(true);
        await(() -> b.getStatus() != AsyncTask.Status.PENDING);
        assertTrue(a.isCancelled());
        b.release.countDown();
    }

    @Test
    public void unreadRefreshAlwaysCallsBackOnMainThread() throws Exception {
        // no stand-in server answers here: the fetch fails, the splash must still be called
        final int[] got = {-1, -1};
        final boolean[] onMain = {false};
        // These counts are preset so the callback values can be compared with the instance's
        // getters after a failed fetch.
        XshMessage.mTODOMessageCount = 3;
        XshMessage.mTODONotifyCount = 2;
        XshMessage.getInstance().refreshMessagesWithLisenter((m, n) -> {
            got[0] = m;
            got[1] = n;
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
        });
        // -1 means the callback has not run yet.
        await(() -> got[0] != -1);
        assertTrue(onMain[0]);
        assertEquals(XshMessage.getInstance().getUnreadMessages(), got[0]);
        assertEquals(XshMessage.getInstance().getUnreadNotifies(), got[1]);
    }
}
