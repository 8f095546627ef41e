/*
 * Drives the inbox, notifications and chat of MainActivity and MessageActivity through
 * Robolectric. A second random device id plays the other side of each conversation by calling the
 * server directly. Each test seeds the server with whispers, messages, hearts or deletions, opens
 * screens, and waits on the main looper with await, loaded or holds until the lists fill. fetches
 * counts the chat's history pages by listening for fetch_message_list on the app's
 * LocalBroadcastManager, and registers again whenever freshApp has replaced that manager. The
 * local api wrapper asserts success on every call, so a refused request fails the test where it
 * was made.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.http;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.data.M;
import fm.huisheng.hsnewapp.data.MessageEntity;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.widget.MainLeftDrawer;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** J31-J37: private messages and notifications, with what another device sent or did on the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /** Each test a fresh app (a device of its own). */
    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
    }

    @Test
    public void inboxListsConversationAndTapOpensIt() throws Exception {
        String other = UUID.randomUUID().toString();
        int wid = post(me(), "我的海报", -1);
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + wid, "message", "在吗");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // refreshCounts passes on what the listener got; slot 0 is checked against the inbox badge
        // here.
        assertEquals(1, refreshCounts()[0]);
        // badge takes the second child of the button's parent, where the badge view is laid.
        View drawerBadge = badge(main.findViewById(R.id.btn_mleft_inbox));
        assertEquals("1", ((TextView) drawerBadge).getText().toString());
        assertEquals(View.VISIBLE, drawerBadge.getVisibility());

        main.findViewById(R.id.btn_mleft_inbox).performClick();
        // Steps the clock 1 ms per round until the list holds at least one row besides footers.
        ListView list = loaded(main, R.id.lv_message, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("在吗", text(row, R.id.wic_text));
        // The row has its own badge over the image wrapper; text with id 0 reads that badge view
        // itself.
        assertEquals("1", text(badge(row.findViewById(R.id.wic_image_wrapper)), 0));
        list.performItemClick(row, 0, 0);
        // The tap starts MessageActivity, recorded by the shadow rather than run.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation travels as the serializable extra c, holding the whisper id and the
        // other device's did.
        MessageEntity c = (MessageEntity) chat.getSerializableExtra("c");
        assertEquals(wid, c.getWhisperId().intValue());
        assertEquals(other, c.getToDid());
        // the tap took the conversation's unread messages off the drawer badge
        assertEquals(0, XshMessage.getInstance().getUnreadMessages());
        // The drawer badge hides through a post to the main looper, so await drives the looper
        // instead of asserting at once.
        await(() -> drawerBadge.getVisibility() == View.GONE ? true : null);
    }

    @Test
    public void inboxPullThatGetsNothingStopsSpinning() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is seeded: the inbox loads an empty list.
        main.findViewById(R.id.btn_mleft_inbox).performClick();
        // no conversations: the first load shows the empty list
        PullToRefreshLayout ptr = await(1, () -> {
            View l = main.findViewById(R.id.lv_message);
            // The lambda returns the list's parent only once it is visible, so await yields the
            // PullToRefreshLayout itself.
            return l != null && ((View) l.getParent()).getVisibility() == View.VISIBLE ? (PullToRefreshLayout) l.getParent() : null;
        });
        // pull drags from mid-height down by half; refreshing must start at once and end after the
        // empty answer, or await fails after 60 s.
        Jobs.pull(ptr);
        assertTrue(ptr.isRefreshing());
        await(() -> ptr.isRefreshing() ? null : true);
    }

    @Test
    public void inboxOpenedAgainShowsItsCopyWhenTheServerListsNone() throws Exception {
        String other = UUID.randomUUID().toString();
        int wid = post(me(), "我的海报", -1);
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + wid, "message", "在吗");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_mleft_inbox).performClick();
        loaded(main, R.id.lv_message, 1);
        // the server lists no conversation now, as when it can't be reached: the copy kept is shown
        api("/api/message/delete", "did", me(), "user_did", other, "whisper_id", "" + wid);
        // Going home and back builds the inbox fragment anew; idle lets the switch run first.
        main.getLeftDrawer().naviToFragment(MainLeftDrawer.FragmentHome);
        idle(100);
        main.findViewById(R.id.btn_mleft_inbox).performClick();
        ListView list = loaded(main, R.id.lv_message, 1);
        assertEquals("在吗", text(list.getAdapter().getView(0, null, list), R.id.wic_text));
    }

    @Test
    public void chatShowsHistorySendsAndAppendsPushes() throws Exception {
        String other = UUID.randomUUID().toString();
        // whisper reads the post back from the server as W, so the chat gets its nickname and id
        // as a list would give them.
        W w = whisper(post(other, "别人的海报", -1));
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + w.getId(), "message", "第一条");
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + w.getId(), "message", "第二条");
        // open waits for the first history page and expects exactly 2 messages, oldest first, so
        // index 1 holds the second one sent.
        MessageActivity chat = open(new Intent().putExtra("w", w), 2);
        ListView list = (ListView) chat.findViewById(R.id.wm_list);
        assertEquals("第二条", ((M) list.getAdapter().getItem(1)).getContent());
        assertEquals(w.getNickname(), text(chat.findViewById(R.id.wm_title), 0));
        // first visit: a tooltip points at the whisper button
        ViewGroup tips = (ViewGroup) chat.findViewById(R.id.message_tooltip_firsttime);
        await(() -> tips.getChildCount() == 1 ? true : null);

        // "发送中..." until the server answers, which may be before the test can look
        send(chat, "你好");
        // Positions 0 and 1 are the history, so the sent message is at 2; its message_sent label
        // must end at the sent text.
        await(() -> "已发送".equals(sent(list, 2)) ? true : null);
        // the author deleted the whisper: the server refuses
        api("/api/whisper/delete", "did", other, "whisper_id", "" + w.getId());
        send(chat, "还在吗");
        // The refused message is the fourth row, at position 3.
        await(() -> "发送失败".equals(sent(list, 3)) ? true : null);
        // the toast is posted to the main thread after the message is marked
        await(() -> "这张海报已经不存在了".equals(ShadowToast.getTextOfLatestToast()) ? true : null);

        // only a push for this conversation is appended
        push(chat, other, w.getId() + 1, "别处");
        // The first push names the whisper id one above this one and must be ignored. This one
        // matches, so the rows go from 2 history plus 2 sent to 5, with the push at index 4.
        push(chat, other, w.getId(), "推送");
        await(() -> list.getAdapter().getCount() == 5 ? true : null);
        assertEquals("推送", ((M) list.getAdapter().getItem(4)).getContent());
    }

    /** The history reaches the chat over the app's own bus: no broadcast other apps can receive carries it. */
    @Test
    public void chatHistoryIsNotBroadcastSystemWide() throws Exception {
        W w = chatWith(UUID.randomUUID().toString());
        open(new Intent().putExtra("w", w), 1);
        // Robolectric records broadcasts sent through the Context here; LocalBroadcastManager
        // traffic does not appear, so no recorded intent may carry the history extra.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(i.getAction(), i.hasExtra("intent_params_messages"));
        }
    }

    @Test
    public void deleteConversationHidesItForMeOnly() throws Exception {
        String other = UUID.randomUUID().toString();
        W w = chatWith(other);
        // Menu item 0, confirmed, empties my list while other still sees the conversation.
        confirmMenu(w, 0);
        assertEquals(0, conversations(me()).length());
        assertEquals(1, conversations(other).length());
    }

    @Test
    public void reportConversationHidesAndRecordsIt() throws Exception {
        String other = UUID.randomUUID().toString();
        W w = chatWith(other);
        // Menu item 1, confirmed, hides the conversation for me as well.
        confirmMenu(w, 1);
        assertEquals(0, conversations(me()).length());
        // The server's records text must hold my did, "messages", other's did and the whisper id,
        // space-separated.
        assertTrue(http("/standin/records", null, null).contains(me() + " messages " + other + " " + w.getId()));
    }

    @Test
    public void menuGoesToTheWhisper() throws Exception {
        String other = UUID.randomUUID().toString();
        W w = chatWith(other);
        // opened from the whisper: it is known
        MessageActivity chat = open(new Intent().putExtra("w", w), 1);
        // Menu item 2 starts the detail screen for the whisper.
        menu(chat, 2);
        assertEquals(w.getId(), detailOf(shadowOf(chat).getNextStartedActivity()).getId());
        // opened from the inbox: only its id is known, the whisper comes from the server
        MessageEntity c = new MessageEntity();
        // Only nickname, other's did and whisper id are set, as an inbox row gives them. The
        // detail then has to wait for the server's whisper, hence the await on the started
        // activity.
        c.setNickname("匿名");
        c.setToDid(other);
        c.setWhisperId((long) w.getId());
        MessageActivity fromInbox = open(new Intent().putExtra("c", c), 1);
        menu(fromInbox, 2);
        W shown = detailOf(await(() -> shadowOf(fromInbox).getNextStartedActivity()));
        assertEquals(w.getId(), shown.getId());
        // The content proves the whisper was fetched from the server and not built from the
        // entity.
        assertEquals("别人的海报", shown.getContent());
    }

    @Test
    public void notificationsListHeartsAndRepliesAndClearCount() throws Exception {
        String other = UUID.randomUUID().toString();
        int wid = post(me(), "求爱心", -1);
        // A heart and a reply from other on my whisper make two notifications, read back from slot
        // 1 of refreshCounts.
        api("/api/whisper/heart", "did", other, "whisper_id", "" + wid);
        post(other, "回复你", wid);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(2, refreshCounts()[1]);
        View drawerBadge = badge(main.findViewById(R.id.btn_mleft_notify));
        assertEquals("2", ((TextView) drawerBadge).getText().toString());

        main.findViewById(R.id.btn_mleft_notify).performClick();
        // Replies sort first at index 0, hearts at index 1.
        ListView list = loaded(main, R.id.lv_mine_news, 2);
        View replies = list.getAdapter().getView(0, null, list);
        View hearts = list.getAdapter().getView(1, null, list);
        assertEquals("有人回复了你的海报", text(replies, R.id.activity_message));
        assertEquals("有人给你的海报赠送了爱心", text(hearts, R.id.activity_message));
        // The heart row shows the heart it brought.
        assertEquals("+1", text(hearts, R.id.activity_plus));
        // Tapping the heart row opens the detail of my whisper.
        list.performItemClick(hearts, 1, 1);
        assertEquals(wid, detailOf(shadowOf(main).getNextStartedActivity()).getId());
        // back on the list, the next load clears the notification count
        controller.pause().resume();
        await(() -> drawerBadge.getVisibility() == View.GONE ? true : null);
        assertEquals(0, XshMessage.getInstance().getUnreadNotifies());
    }

    @Test
    public void redirectOpensNotificationOrConversation() throws Exception {
        String other = UUID.randomUUID().toString();
        int wid = post(me(), "跳转", -1);
        // The heart and the message both name wid, so each section has an entry for it.
        api("/api/whisper/heart", "did", other, "whisper_id", "" + wid);
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + wid, "message", "推送来的");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainLeftDrawer drawer = main.getLeftDrawer();
        Bundle redirect = new Bundle();
        redirect.putInt("redirect", wid);

        // Section 1 is notifications; the bundle's redirect names wid.
        drawer.naviToFragment(MainLeftDrawer.FragmentMessageMain, 1, redirect);
        // holds keeps the clock short of the redirect until the entry is listed, so the redirect
        // finds it loaded.
        holds(main, R.id.lv_mine_news, wid);
        // Only then is the clock let run, and the drawer's redirect starts the detail.
        Intent detail = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(wid, detailOf(detail).getId());

        drawer.naviToFragment(MainLeftDrawer.FragmentHome);
        idle(100);
        // Section 0 is the inbox, where the same redirect opens the conversation.
        drawer.naviToFragment(MainLeftDrawer.FragmentMessageMain, 0, redirect);
        holds(main, R.id.lv_message, wid);
        Intent chat = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(wid, ((MessageEntity) chat.getSerializableExtra("c")).getWhisperId().intValue());
    }

    /** STATE_NOMORE: an older page with messages lets the next one load; only an empty page ends it. */
    @Test
    public void olderPagesLoadUntilAnEmptyOne() throws Exception {
        String other = UUID.randomUUID().toString();
        W w = whisper(post(other, "很多私信", -1));
        // Twenty messages from other plus one from me make 21. The first page holds 20, so message
        // "1" is left for page 2.
        for (int i = 1; i <= 20; i++) {
            api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + w.getId(), "message", "" + i);
        }
        api("/api/message/send", "did", me(), "user_did", other, "whisper_id", "" + w.getId(), "message", "21");
        MessageActivity chat = open(new Intent().putExtra("w", w), 20);
        ListView list = (ListView) chat.findViewById(R.id.wm_list);
        assertEquals("21", ((M) list.getAdapter().getItem(19)).getContent());
        // scrollToTop asks for the page before the oldest shown.
        scrollToTop(chat, list);
        // Page 2 adds the one message left, at the top.
        await(() -> fetches() == 2 ? true : null);
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("1", ((M) list.getAdapter().getItem(0)).getContent());
        scrollToTop(chat, list);
        // Page 3 comes back with nothing.
        await(() -> fetches() == 3 ? true : null);
        // page 3 was empty: no more requests
        scrollToTop(chat, list);
        // A real second of sleep and 500 ms of looper time give any further request room to be
        // answered and counted; the count must stay at 3.
        Thread.sleep(1000);
        idle(500);
        assertEquals(3, fetches());
    }

    // ---- helpers

    /** XshMessage's refresh, as the splash runs it; returns what its listener got. */
    private static int[] refreshCounts() throws Exception {
        // -1 marks "not called yet"; the wait ends when slot 0 turns non-negative, so a listener
        // called with 0 ends it too.
        final int[] counts = { -1, -1 };
        XshMessage.OnUnreadMessageRefreshListener l = (m, a) -> {
            counts[0] = m;
            counts[1] = a;
        };
        XshMessage.getInstance().refreshMessagesWithLisenter(l);
        await(() -> counts[0] >= 0 ? true : null);
        // Unregistered so the singleton keeps no reference to this test's array.
        XshMessage.getInstance().removeOnUnreadMessageRefreshListener(l);
        return counts;
    }

    /**
     * Waits until the list shows an entry of the whisper wid, the clock held short of the redirect that the
     * drawer sends 1 s after the section opens. Frames wait for the clock meanwhile: a turning spinner would
     * otherwise move it a frame at a time for as long as the list loads.
     */
    private static void holds(MainActivity main, int id, int wid) throws Exception {
        // The drawer's redirect is due 1000 ms of looper time after now.
        long redirect = SystemClock.uptimeMillis() + 1000;
        // Paused frames stop a running spinner from moving the clock on its own.
        ShadowChoreographer.setPaused(true);
        try {
            await(0, () -> {
                // Each round moves the clock at most 5 ms and never up to the redirect. With 3 ms
                // left it steps min(5, 2) = 2; with 1 ms left it steps 0, so loading goes on in
                // real time while the redirect waits.
                idle(Math.min(5, redirect - 1 - SystemClock.uptimeMillis()));
                ListView l = (ListView) main.findViewById(id);
                // Footer rows are left out of the count. Inbox rows are MessageEntity and
                // notification rows are W; either matches by whisper id.
                for (int i = 0; l != null && l.getAdapter() != null && i < l.getCount() - l.getFooterViewsCount(); i++) {
                    Object o = l.getItemAtPosition(i);
                    if (o instanceof W ? ((W) o).getId() == wid
                            : o instanceof MessageEntity && ((MessageEntity) o).getWhisperId() == wid) {
                        return true;
                    }
                }
                return null;
            });
        } finally {
            // In finally, so later frames run even when the wait fails.
            ShadowChoreographer.setPaused(false);
        }
    }

    private static ListView loaded(MainActivity main, int id, int n) throws Exception {
        return await(1, () -> {
            ListView l = (ListView) main.findViewById(id);
            // At least n rows besides footers; more also passes.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() - l.getFooterViewsCount() >= n
                    ? l : null;
        });
    }

    /** The BadgeView laid over this view. */
    private static View badge(View target) {
        // Assumes the badge was added as the second child of the target's parent.
        return ((ViewGroup) target.getParent()).getChildAt(1);
    }

    private static String text(View v, int id) {
        // id 0 reads v itself rather than a child of it.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    /** A whisper by another device on which I have a conversation with its author. */
    private static W chatWith(String other) throws Exception {
        W w = whisper(post(other, "别人的海报", -1));
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + w.getId(), "message", "你好");
        // Checks that the server shows me exactly this one conversation before the test goes on.
        assertEquals(1, conversations(me()).length());
        return w;
    }

    /** Opens the chat and waits for its history of n messages. */
    private static MessageActivity open(Intent extras, int n) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtras(extras);
        // The count is taken before the chat is built. The first call registers the receiver, and
        // a fast answer after building could otherwise be missed.
        int before = fetches();
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        await(() -> fetches() > before ? true : null);
        // Exactly n, not at least n.
        assertEquals(n, ((ListView) chat.findViewById(R.id.wm_list)).getAdapter().getCount());
        return chat;
    }

    private static void menu(MessageActivity chat, int item) {
        chat.findViewById(R.id.wm_whisper_menu).performClick();
        // The chat menu is the newest alert dialog; items are clicked by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Menu item, then "确定": the server hides the conversation and the chat closes. */
    private static void confirmMenu(W w, int item) throws Exception {
        MessageActivity chat = open(new Intent().putExtra("w", w), 1);
        menu(chat, item);
        // The positive button confirms the chosen item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> chat.isFinishing() ? true : null);
        assertEquals("删除成功...", ShadowToast.getTextOfLatestToast());
    }

    private static void send(MessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.wm_text)).setText(text);
        // The text is set first, since the click sends what the field holds.
        chat.findViewById(R.id.wm_send).performClick();
    }

    private static String sent(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.message_sent);
    }

    private static void push(MessageActivity chat, String from, int wid, String text) throws Exception {
        // Push payload: t 0, d the sender's did, w the whisper id, c the text. It is sent locally
        // under the push service's action, where the chat listens.
        JSONObject m = new JSONObject().put("t", 0).put("d", from).put("w", wid).put("c", text);
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                .putExtra("message_string", m.toString()));
    }

    private static void scrollToTop(MessageActivity chat, ListView list) {
        // setSelection(0) brings the first row to the top. idle lets layout run, and then the idle
        // scroll state goes straight to the activity's listener.
        list.setSelection(0);
        idle(50);
        chat.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The manager the counting receiver sits on; a different instance means freshApp or
     * noLocalReceivers has replaced it.
     */
    private static LocalBroadcastManager counted;
    private static int fetched;

    /** How many history pages the chat has received (counted from the first call of each test on). */
    private static int fetches() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // A new manager starts the count at 0 and gets its own receiver, so each test counts from
        // its own first call.
        if (lbm != counted) {
            counted = lbm;
            fetched = 0;
            lbm.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fetched++;
                }
            }, new IntentFilter("fetch_message_list"));
        }
        return fetched;
    }

    /** The whisper a started WDetailFragment screen shows. */
    @SuppressWarnings("unchecked")
    private static W detailOf(Intent intent) {
        assertEquals(ArbitraryFragmentActivity.class.getName(), intent.getComponent().getClassName());
        // The detail is hosted by ArbitraryFragmentActivity, named by the fragment-name extra.
        assertEquals(WDetailFragment.class.getName(), intent.getStringExtra("intent_params_fragment_name"));
        Bundle b = intent.getBundleExtra("intent_params_bundle");
        List<W> ws = (List<W>) b.getSerializable("bundle_params_serializable_whisper_list");
        // The shown whisper is the entry of the serialized list at the bundle's position.
        return ws.get(b.getInt("bundle_params_list_position"));
    }

    private static JSONArray conversations(String did) throws Exception {
        // My conversations, page 1, as the server's data.data array.
        return api("/api/message/li", "did", did, "page", "1").getJSONObject("data").getJSONArray("data");
    }

    private static W whisper(int id) throws Exception {
        // Reads a whisper back and converts it the way the app does.
        return HSHelper.convertToW(api("/api/whisper/w", "wid", "" + id).getJSONObject("data"));
    }

    /** A form POST to the server as any device. */
    private static JSONObject api(String path, String... kv) throws Exception {
        JSONObject json = Jobs.api(path, kv);
        // success must be true; the message carries the path and the whole answer.
        assertTrue(path + ": " + json, json.getBoolean("success"));
        return json;
    }
}
