/*
 * Checks server behaviours the app's jobs depend on by driving HSRemote, HSRequest, PostWTask and
 * XshMessage directly against a local server, with no screens involved. Each test starts from
 * Jobs.freshApp. It posts its own item through post, which goes through the task queue and waits
 * for a local broadcast. It then reads feeds through feed or makes single HSRemote calls through
 * call. Identity changes with Jobs.as and is read with Jobs.me, so a test that acts as a second
 * device must switch back before author-only calls. Post contents include me() so each post can be
 * found again among whatever the server already holds.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.as;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.HSRequestListener;
import fm.huisheng.hsnewapp.data.M;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.task.PostWTask;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on that only show against the (stand-in) server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    /** Each test a fresh app, acting as a device of its own, whatever the server already holds. */
    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
    }

    /** One HSRemote call; returns the reply its listener got. */
    private static JSONObject call(Consumer<HSRequestListener> remote) throws Exception {
        // The listener may run on another thread, so the reply is handed over through a blocking
        // queue. poll waits at most 30 seconds and returns null on timeout, which the assertion
        // turns into a failure instead of a hang.
        final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
        // The listener drops id and success and keeps only the JSON, so callers read the success
        // field from the reply themselves.
        remote.accept((id, success, json) -> replies.add(json));
        JSONObject json = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull("no reply", json);
        return json;
    }

    /**
     * Posts synchronously with did, page 1 and ts 0, then unwraps data.data. A reply without those
     * keys throws JSONException and fails the test.
     */
    private static List<W> feed(String url) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("did", me());
        params.put("page", "1");
        params.put("ts", "0");
        JSONArray arr = HSRequest.dopost(null, url, params).getJSONObject("data").getJSONArray("data");
        List<W> ws = new ArrayList<W>();
        for (int i = 0; i < arr.length(); i++) {
            // Each element goes through the same HSHelper conversion the app uses, so the contains
            // checks in the tests rely on W's own equals.
            ws.add(HSHelper.convertToW(arr.getJSONObject(i)));
        }
        return ws;
    }

    private static List<W> latest() throws Exception {
        return feed("https://whisperapp.example/api/whisper/latestEx");
    }

    private static List<W> mine() throws Exception {
        return feed("https://whisper-app.example/api/user/whisperlist");
    }

    /** Posts through PostWTask as the composer does; returns the new whisper from my list. */
    private static W post(String content, int parentId) throws Exception {
        // A one-element array lets the anonymous receiver store the result. null means no
        // broadcast has arrived yet, which is the condition until polls on.
        final Boolean[] ok = { null };
        Context app = HSApplication.getInstance();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ok[0] = intent.getBooleanExtra("intent_params_is_post_success", true);
            }
        };
        // The receiver is registered before the task is submitted, so a fast finish cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("post_whisper_finished"));
        // PostWTask takes a file Uri, so a temporary file holding a few bytes is created for it.
        File image = File.createTempFile("poster", ".jpg");
        Files.write(image.toPath(), "poster".getBytes("UTF-8"));
        W w = new W();
        w.setContent(content);
        w.setNickname("测试");
        // Callers pass -1 for a new post and an existing id for a reply.
        w.setCommentToId(parentId);
        Activity a = Robolectric.buildActivity(Activity.class).get();
        PostWTask task = new PostWTask(a, w, Uri.fromFile(image), 0, -1, 0);
        XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
        until(() -> ok[0] != null);
        // The receiver is unregistered before the assertion, so a failed post still detaches it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        assertTrue("post failed", ok[0]);
        // The W returned comes from the server's list, not from the local object, so it carries
        // the server's id. Matching by content works because every caller's content includes me().
        for (W x : mine()) {
            if (x.getContent().equals(content)) {
                return x;
            }
        }
        // fail always throws, so the return after it is never reached.
        fail("posted whisper not listed");
        return null;
    }

    @Test
    public void newPostComesFirstInLatest() throws Exception {
        W w = post("最新 " + me(), -1);
        // Ids are compared instead of objects because the head of latest is a separate conversion
        // of the server data.
        assertEquals(w.getId(), latest().get(0).getId());
    }

    @Test
    public void secondHeartIsDuplicate() throws Exception {
        final W w = post("爱心 " + me(), -1);
        // Both hearts come from the same device id. The first must report isdup false and the
        // repeat must report true.
        assertFalse(call(l -> HSRemote.remote().heart(w, l)).getJSONObject("data").getBoolean("isdup"));
        assertTrue(call(l -> HSRemote.remote().heart(w, l)).getJSONObject("data").getBoolean("isdup"));
    }

    @Test
    public void deletedWhisperLeavesTheFeeds() throws Exception {
        final W w = post("删除 " + me(), -1);
        String author = me();
        // Presence is checked before deleting, so the later absence proves the delete worked and
        // not that the post was missing.
        assertTrue(latest().contains(w) && mine().contains(w));
        // only the author may delete
        as(UUID.randomUUID().toString());
        assertFalse(call(l -> HSRemote.remote().delete(w.getId(), l)).getBoolean("success"));
        // After switching back, me() returns the author again, so this delete is allowed.
        as(author);
        assertTrue(call(l -> HSRemote.remote().delete(w.getId(), l)).getBoolean("success"));
        assertFalse(latest().contains(w) || mine().contains(w));
        // Once deleted, the single-item lookup by id also reports failure.
        assertFalse(call(l -> HSRemote.remote().w(w.getId(), l)).getBoolean("success"));
    }

    @Test
    public void replyRaisesCountAndNotifiesAuthor() throws Exception {
        final W parent = post("回复 " + me(), -1);
        String author = me();
        // The reply comes from a different device, because the count and the notification are
        // checked from the author's side.
        as(UUID.randomUUID().toString());
        post("一条回复", parent.getId());
        as(author);
        // The parent is fetched again because the W returned by post was read before the reply
        // existed.
        JSONObject fresh = call(l -> HSRemote.remote().w(parent.getId(), l));
        assertEquals(1, HSHelper.convertToW(fresh.getJSONObject("data")).getCommentCount());
        // -1 means not reported yet. until waits for the notification count to become
        // non-negative.
        final int[] unread = { -1, -1 };
        XshMessage.OnUnreadMessageRefreshListener listener = (messages, notifications) -> {
            unread[0] = messages;
            unread[1] = notifications;
        };
        XshMessage.getInstance().refreshMessagesWithLisenter(listener);
        until(() -> unread[1] >= 0);
        // The listener is removed from the shared XshMessage instance so it does not stay attached
        // across tests.
        XshMessage.getInstance().removeOnUnreadMessageRefreshListener(listener);
        assertEquals(1, unread[1]);
    }

    @Test
    public void messageSendEchoesTmpIdAlsoOnFailure() throws Exception {
        final W w = post("私信 " + me(), -1);
        final String author = me();
        as(UUID.randomUUID().toString());
        final M m = new M();
        // This negative, time-based id is the value the server must echo back as tmp_id.
        m.setId(0 - System.currentTimeMillis());
        m.setContent("你好");
        // Sent by the second device to the author, about the author's post.
        JSONObject sent = call(l -> HSRemote.remote().sendMessage(m, author, w.getId(), l));
        assertTrue(sent.getBoolean("success"));
        // On success, tmp_id sits inside data.
        assertEquals(m.getId(), sent.getJSONObject("data").getLong("tmp_id"));
        // a message to oneself is refused, and the reply still names the bubble
        JSONObject refused = call(l -> HSRemote.remote().sendMessage(m, me(), w.getId(), l));
        assertFalse(refused.getBoolean("success"));
        // On failure, tmp_id is at the top level next to success and error, not under data.
        assertEquals(m.getId(), refused.getLong("tmp_id"));
        assertTrue(refused.has("error"));
    }
}
