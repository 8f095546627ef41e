/*
 * Drives the settings screen, and the registration and PIN screens it opens, through clicks, typed
 * text and dialogs under Robolectric. It checks both local WPrefs values and what the server
 * stores for this device. Every test calls openSettings first, which builds MainActivity and keeps
 * its controller and instance in fields. typePin, tips and the lifecycle steps use those fields
 * afterwards. Server effects are seen by polling the device's record in awaitServer, and
 * asynchronous UI changes are waited on with Jobs.await and Jobs.idle. The registration screen is
 * built from the intent main started, and its result is fed back to main by hand where the test
 * needs it.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.postAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;

import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.activity.ArbitraryNoActionBarFragmentActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.WHomeNewFragment;
import fm.huisheng.hsnewapp.fragments.WHotFramgent;
import fm.huisheng.hsnewapp.fragments.WebPageFragment;
import fm.huisheng.hsnewapp.task.FetchQuestionList;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.util.HSSecure;
import fm.huisheng.hsnewapp.widget.BadgeView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration and settings (J3, J43-J51): the drawer's settings button opens WSettingsFragment,
 * whose controls are used as a user would, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Application context from HSApplication, used for WPrefs reads and writes. It is set in
     * fresh.
     */
    private Context app;
    /**
     * Set by openSettings. Tests use it to pause, resume or destroy the home screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Each test a fresh app (a device of its own, the PIN pad locked). */
    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
        app = HSApplication.getInstance();
    }

    @Test
    public void j3RegisterFromSettings() throws Exception {
        View v = openSettings();
        // Before registration the PIN settings are hidden and only the register row shows. The end
        // of the test checks the reverse.
        assertEquals(View.GONE, v.findViewById(R.id.pin_layout_wrapper).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.pin_layout_register).getVisibility());
        v.findViewById(R.id.pin_layout_register).performClick();
        // The register row starts an activity for a result. Robolectric does not launch it, so it
        // is built here from the captured intent.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity reg = Robolectric.buildActivity(ArbitraryNoActionBarFragmentActivity.class, started).setup().get();
        EditText nick = reg.findViewById(R.id.wc_nick);
        assertEquals("匿名", nick.getText().toString());
        nick.setText("小明");
        ((EditText) reg.findViewById(R.id.wc_pin)).setText("1234");
        ((EditText) reg.findViewById(R.id.wc_pin_confirm)).setText("1234");
        reg.findViewById(R.id.wc_next).performClick();
        // The progress dialog appears synchronously on the click, before the server has answered.
        assertEquals("注册中...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        await(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // stored as the md5 of the digits, sent as typed
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", WPrefs.pin(app));
        assertEquals("小明", WPrefs.nickname(app));
        awaitServer("nickname", "小明", "password", "1234");
        // The settings screen updates only when main receives the registration result, which has
        // to be delivered by hand here.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, v.findViewById(R.id.pin_layout_wrapper).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.pin_layout_register).getVisibility());
    }

    @Test
    public void j3RegistrationEndingWhilePausedStillCloses() throws Exception {
        openSettings().findViewById(R.id.pin_layout_register).performClick();
        ActivityController<ArbitraryNoActionBarFragmentActivity> c = Robolectric.buildActivity(
                ArbitraryNoActionBarFragmentActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ((EditText) c.get().findViewById(R.id.wc_pin)).setText("1234");
        ((EditText) c.get().findViewById(R.id.wc_pin_confirm)).setText("1234");
        c.get().findViewById(R.id.wc_next).performClick();
        // the user switches away; the server's answer comes meanwhile
        c.pause();
        // The server reaching the password shows the request finished while the screen was paused.
        // Resuming must then let the activity finish with RESULT_OK.
        awaitServer("password", "1234");
        c.resume();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void j3RegisterWithTheNetworkDownKeepsTheForm() throws Exception {
        openSettings().findViewById(R.id.pin_layout_register).performClick();
        Activity reg = Robolectric.buildActivity(ArbitraryNoActionBarFragmentActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) reg.findViewById(R.id.wc_pin)).setText("1234");
        ((EditText) reg.findViewById(R.id.wc_pin_confirm)).setText("1234");
        // the network is down: requests go to a port nothing listens on
        HttpParams net = HSRequest.getInstance().getAsyncHttpClient().getHttpClient().getParams();
        // The proxy is set on the shared HSRequest client, so it affects every request until the
        // finally block removes it, even if the wait throws.
        net.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 1));
        try {
            reg.findViewById(R.id.wc_next).performClick();
            await(() -> ShadowToast.showedToast("网络链接错误, 无法发送请求"));
            // idle lets any remaining callbacks run, so the check below sees the state after the
            // error.
            idle(100);
        } finally {
            net.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
        // After the error the form stays open and no progress dialog is showing, so the user can
        // retry.
        assertFalse(reg.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
        // back online, the same form registers
        reg.findViewById(R.id.wc_next).performClick();
        await(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    @Test
    public void j43NicknameSavedOnKeyboardAction() throws Exception {
        final View v = openSettings();
        EditText et = v.findViewById(R.id.wset_nickname);
        et.setText("新昵称");
        // The keyboard's done action triggers the save; no click is involved.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The progress indicator and the drawer greeting change at once. The progress hides only
        // after the server holds the new name.
        assertEquals(View.VISIBLE, v.findViewById(R.id.wset_nickname_progress).getVisibility());
        assertEquals("你好，新昵称", ((TextView) main.findViewById(R.id.xs_main_hello_title)).getText().toString());
        awaitServer("nickname", "新昵称");
        await(() -> v.findViewById(R.id.wset_nickname_progress).getVisibility() == View.GONE);
    }

    @Test
    public void j44MinimalistModeShowsTextCellsAndClearsNewMarks() throws Exception {
        // A random suffix keeps this post unique among what the server already holds.
        String content = "J44 极速 " + UUID.randomUUID();
        // The post comes from another device, so the home grid has an item to show.
        postAs(UUID.randomUUID().toString(), content);
        View v = openSettings();
        // Badges are found as the second child of each target's parent; see badge.
        BadgeView drawerNew = badge(main.findViewById(R.id.btn_mleft_setting));
        BadgeView settingNew = badge(v.findViewById(R.id.lable_browser));
        assertTrue(drawerNew.isShown() && settingNew.isShown());
        v.findViewById(R.id.btn_browse_mode).performClick();
        // Item 2 of the browse-mode dialog is the mode stored as browse type 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("极速模式", ((TextView) v.findViewById(R.id.text_browse_mode)).getText().toString());
        assertEquals(2, WPrefs.getBrowseType());
        // Choosing a mode also clears both new marks and the stored flag behind them.
        assertFalse(drawerNew.isShown() || settingNew.isShown() || WPrefs.isShowNewForBrowseMode());

        main.findViewById(R.id.btn_mleft_home).performClick();
        final WHomeNewFragment home = (WHomeNewFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.w_fragment_holder);
        final GridView[] grid = new GridView[1];
        // Waits for the hot tab's fragment to have a view, and hands back its adapter only once
        // the adapter holds data.
        final WAdapter adapter = await(() -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof WHotFramgent && f.getView() != null) {
                    grid[0] = ((LoadMoreGridView) f.getView().findViewById(R.id.w_gv)).getGridView();
                    WAdapter a = (WAdapter) grid[0].getAdapter();
                    return a.getAllData().isEmpty() ? null : a;
                }
            }
            return null;
        });
        int i = 0;
        // The adapter's data mixes W items with other entries, so the loop looks for the first W.
        while (!(adapter.getAllData().get(i) instanceof W)) {
            i++;
        }
        // Builds the cell without a recycled view and reads its Holder tag. The text wrapper must
        // be visible and show the W's decorated content.
        WAdapter.Holder cell = (WAdapter.Holder) adapter.getView(i, null, grid[0]).getTag();
        assertEquals(View.VISIBLE, cell.mContentWrapper.getVisibility());
        assertEquals(((W) adapter.getAllData().get(i)).getDecorateContent(), cell.wContent.getText().toString());
    }

    @Test
    public void j45PinLockOffAndOnAfterTheKeypad() throws Exception {
        // A PIN is stored first, because the lock switch asks for it on the keypad.
        WPrefs.pin(app, "1234");
        View v = openSettings();
        CheckBox lock = v.findViewById(R.id.wset_pin_enabled);
        // The first pass turns the lock off and the second turns it back on. Each click opens the
        // keypad, and the checkbox changes only after the right digits.
        for (boolean on : new boolean[] { false, true }) {
            lock.performClick();
            typePin("1234");
            assertEquals(on, lock.isChecked());
            assertEquals(on, WPrefs.pinenabled(app));
            // The change and reset rows follow the lock state.
            int shown = on ? View.VISIBLE : View.GONE;
            assertEquals(shown, v.findViewById(R.id.pin_change_layout).getVisibility());
            assertEquals(shown, v.findViewById(R.id.pin_reset_layout).getVisibility());
            // has_pin is compared as the string 1 or 0 because awaitServer compares values as
            // text.
            awaitServer("has_pin", on ? "1" : "0");
        }
    }

    @Test
    public void j46ChangePin() throws Exception {
        WPrefs.pin(app, "1234");
        // Changing the PIN needs the current PIN and then the new one twice. The tip text moves
        // through three prompts along the way.
        openSettings().findViewById(R.id.pin_change_layout).performClick();
        assertEquals("请输入四位数安全码：", tips());
        typePin("1234");
        assertEquals("请输入新的安全码：", tips());
        typePin("5678");
        assertEquals("请再次输入新的安全码：", tips());
        typePin("5678");
        assertEquals("修改安全码成功", ShadowToast.getTextOfLatestToast());
        // Stored encoded through HSSecure, while the server receives the typed digits.
        assertEquals(HSSecure.genEncodedPin("5678"), WPrefs.pin(app));
        awaitServer("password", "5678");
    }

    @Test
    public void j47PickingOwnPosterLeadsToNewPin() throws Exception {
        WPrefs.pin(app, "1234");
        // This device's poster plus nine others give the reset list ten posters, one of them this
        // device's.
        String mine = postResetCandidates();
        openSettings().findViewById(R.id.pin_reset_layout).performClick();
        ShadowAlertDialog pick = awaitPosterDialog();
        // Picking this device's own poster passes the check and brings up the keypad for a new
        // PIN.
        pick.clickOnItem(Arrays.asList(pick.getItems()).indexOf(mine));
        assertEquals(View.VISIBLE, main.getPin().getVisibility());
        assertEquals("请输入新的安全码：", tips());
    }

    @Test
    public void j47ResetListShorterThanTenStillAnswers() throws Exception {
        WPrefs.pin(app, "1234");
        // Ten posters from other devices, none of them this device's.
        for (int i = 0; i < 10; i++) {
            postAs(UUID.randomUUID().toString(), "J47 other " + i);
        }
        openSettings();
        final boolean[] right = { false };
        // the server offers three posters, none of them this device's
        XshTaskQueue.getInstance().submit("reset", new FetchQuestionList(main, new FetchQuestionList.QuestionAnswerCallBack() {
            public void right() {
                right[0] = true;
            }

            public void wrong() {
            }
        }) {
            protected PostResult doInBackground(Void... v) {
                PostResult r = super.doInBackground(v);
                ((List<?>) r.getResultData()).subList(3, 10).clear();
                return r;
            }
        }, false);
        ShadowAlertDialog pick = shadowOf(await(() -> ShadowAlertDialog.getLatestAlertDialog()));
        // Three posters plus the fixed last entry. Since none of the three is this device's,
        // picking that entry counts as right.
        assertEquals(4, pick.getItems().length);
        assertEquals("我从未发布过海报", pick.getItems()[3]);
        pick.clickOnItem(3);
        assertTrue(right[0]);
    }

    @Test
    public void j48AlertStyleStoredAsNotifyCodes() throws Exception {
        View v = openSettings();
        // Dialog item i is stored as codes[i], so item 2 is stored as -1 and not as its position.
        int[] codes = { 1, 2, -1, 4 };
        for (int i = 0; i < codes.length; i++) {
            v.findViewById(R.id.btn_notify_type).performClick();
            ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            d.clickOnItem(i);
            assertEquals(codes[i], WPrefs.getNotifyType());
            // The label shows the text of the chosen item.
            assertEquals(d.getItems()[i], ((TextView) v.findViewById(R.id.text_notify_type)).getText().toString());
        }
    }

    @Test
    public void j49PushSwitchesReachServerMessagesStayLocal() throws Exception {
        View v = openSettings();
        // Each switch gets one click, and the expectations below need every one of them to end up
        // off.
        for (int id : new int[] { R.id.wset_nearby_enabled, R.id.wset_everyday_hot_enabled, R.id.wset_like_me_enabled,
                R.id.wset_comment_me_enabled, R.id.wset_message_enabled }) {
            v.findViewById(id).performClick();
        }
        // Only four switches reach the server. The message switch changes WPrefs alone, so it is
        // checked locally.
        awaitServer("setting_push_nearby", "0", "setting_push_everyday_hot", "0", "setting_push_like_me", "0",
                "setting_push_comment_me", "0");
        assertFalse(WPrefs.messagePushEnabled(app));
    }

    @Test
    public void j50AboutFeedbackAndTermsOpenWebPages() throws Exception {
        View v = openSettings();
        String did = me();
        // rows[i] must open urls[i]. Only the feedback address carries the device id.
        int[] rows = { R.id.wset_faq, R.id.wset_terms, R.id.wset_feedback };
        String[] urls = { "http://docs.example/info/aboutus?rc=xsapp", "http://docs.example/info/tos?rc=xsapp",
                "https://docs.example/info/feedback?rc=xsapp&did=" + did };
        Intent page = null;
        for (int i = 0; i < rows.length; i++) {
            v.findViewById(rows[i]).performClick();
            // Each click starts ArbitraryFragmentActivity hosting WebPageFragment, with the
            // address in its bundle.
            page = shadowOf(main).getNextStartedActivity();
            assertEquals(ArbitraryFragmentActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(WebPageFragment.class.getName(), page.getStringExtra("intent_params_fragment_name"));
            assertEquals(urls[i], page.getBundleExtra("intent_params_bundle").getString("intent_params_key_doc_url"));
        }
        // The last intent, for feedback, is built into an activity to check that the WebView loads
        // exactly that address.
        Activity feedback = Robolectric.buildActivity(ArbitraryFragmentActivity.class, page).setup().get();
        assertEquals(urls[2], shadowOf((WebView) feedback.findViewById(R.id.wp_webview)).getLastLoadedUrl());
    }

    @Test
    public void j51ClearImageCache() throws Exception {
        File dir = StorageUtils.getCacheDirectory(app);
        dir.mkdirs();
        // setLength makes the file just over 3 MB, and the label is expected to read 3MB.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "cached.jpg"), "rw")) {
            f.setLength(3 * 1024 * 1024 + 10);
        }
        final TextView label = openSettings().findViewById(R.id.wset_clear_cache);
        // The size appears on the label asynchronously, so the label is polled.
        await(() -> label.getText().toString().equals("图片缓存 3MB"));
        label.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("清理图片缓存", shadowOf(confirm).getMessage());
        // Confirming starts the clearing. Afterwards the label reads 0MB and a toast confirms it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> label.getText().toString().equals("图片缓存 0MB"));
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j51ClearingEndsAfterTheScreenHasGone() throws Exception {
        final TextView label = openSettings().findViewById(R.id.wset_clear_cache);
        await(() -> label.getText().toString().startsWith("图片缓存"));
        label.performClick();
        // the clearing is held until the user has left and the system has destroyed the screen
        List<Runnable> held = new ArrayList<Runnable>();
        // Work handed to AsyncTask is collected in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) lets the click's main-thread work finish while the clearing itself stays held.
        idle(0);
        // The override is removed before the lifecycle steps, so only the clearing is held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause().stop().destroy();
        // The held clearing runs only after destroy. The test passes if that and the idle after it
        // do not throw.
        held.forEach(Runnable::run);
        idle(500);
    }

    // ---- rules the jobs rest on

    @Test
    public void registerCatchesMismatchAndShortPin() throws Exception {
        openSettings().findViewById(R.id.pin_layout_register).performClick();
        Activity reg = Robolectric.buildActivity(ArbitraryNoActionBarFragmentActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText pin = reg.findViewById(R.id.wc_pin);
        EditText confirm = reg.findViewById(R.id.wc_pin_confirm);
        pin.setText("1234");
        confirm.setText("1243");
        // A mismatched confirmation is cleared at once, and the error shows on the PIN field
        // before any click.
        assertEquals("", confirm.getText().toString());
        assertEquals("您两次输入的安全码不匹配", pin.getError().toString());
        pin.setText("12");
        confirm.setText("12");
        // With a two-digit PIN, next sets errors on both fields and the screen neither finishes
        // nor registers.
        reg.findViewById(R.id.wc_next).performClick();
        assertEquals("安全码必须由四位数字组成", pin.getError().toString());
        assertEquals("您两次输入的安全码不匹配", confirm.getError().toString());
        assertFalse(reg.isFinishing() || WPrefs.isRegistered(app));
    }

    /** The keypad matches the typed digits' encoding against the stored one. */
    @Test
    public void wrongPinKeepsTheLockOn() throws Exception {
        WPrefs.pin(app, "0420");
        View v = openSettings();
        CheckBox lock = v.findViewById(R.id.wset_pin_enabled);
        lock.performClick();
        // The right digits in the wrong order: the error view shows and the lock stays on.
        typePin("4200");
        assertEquals(View.VISIBLE, main.findViewById(R.id.w_pin_error).getVisibility());
        assertTrue(WPrefs.pinenabled(app));
        typePin("0420");
        assertFalse(lock.isChecked() || WPrefs.pinenabled(app));
    }

    @Test
    public void changePinMismatchAsksAgain() throws Exception {
        WPrefs.pin(app, "1234");
        openSettings().findViewById(R.id.pin_change_layout).performClick();
        typePin("1234");
        typePin("5678");
        // The confirmation differs from the new PIN, so the error shows and the stored PIN keeps
        // its old encoded value.
        typePin("5679");
        assertEquals(View.VISIBLE, main.findViewById(R.id.w_pin_error).getVisibility());
        assertEquals(HSSecure.genEncodedPin("1234"), WPrefs.pin(app));
        // The flow is still waiting for the confirmation, so typing the new PIN again completes
        // the change.
        typePin("5678");
        assertEquals(HSSecure.genEncodedPin("5678"), WPrefs.pin(app));
    }

    @Test
    public void nicknameOnLeavingRefusesEmpty() throws Exception {
        WPrefs.setNickname(app, "老名字");
        EditText et = openSettings().findViewById(R.id.wset_nickname);
        et.setText("");
        // Pausing saves the nickname. An empty name is refused with a toast, the field is restored
        // and the stored name is kept.
        controller.pause();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("老名字", et.getText().toString());
        assertEquals("老名字", WPrefs.nickname(app));
        controller.resume();
        et.setText("离开时保存");
        // A non-empty name typed after resume is saved on the next pause and reaches the server.
        controller.pause();
        awaitServer("nickname", "离开时保存");
    }

    @Test
    public void wrongPickLocksResetForTwoHours() throws Exception {
        WPrefs.pin(app, "1234");
        postResetCandidates();
        View reset = openSettings().findViewById(R.id.pin_reset_layout);
        reset.performClick();
        // "never posted" is wrong for a device whose poster is in the list
        SimpleDateFormat minute = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // The retry time two hours ahead is formatted before and after the wrong pick.
        String earliest = minute.format(new Date(System.currentTimeMillis() + 7200000L));
        // Item 10 is the fixed last entry of the eleven.
        awaitPosterDialog().clickOnItem(10);
        assertEquals("很抱歉，回答错误，请在2小时后重试", ShadowToast.getTextOfLatestToast());
        String latest = minute.format(new Date(System.currentTimeMillis() + 7200000L));
        // A second tap while locked shows a toast with the retry time instead of the dialog.
        reset.performClick();
        // the lock is stored between the two readings, which may fall in different minutes
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown, shown.equals("请在" + earliest + "后重试") || shown.equals("请在" + latest + "后重试"));
    }

    // ---- helpers

    /** Starts the home screen and opens Settings with the drawer's button. */
    private View openSettings() {
        // Each call builds a new MainActivity and overwrites controller and main.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.btn_mleft_setting).performClick();
        // Idling the main looper lets the click's fragment change complete, so the fragment's view
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.w_fragment_holder).getView();
    }

    /**
     * Keys are found by their digit tag in rows 2 to 5 of the keypad container. Every row is
     * searched, and each key found is clicked.
     */
    private void typePin(String digits) {
        assertEquals(View.VISIBLE, main.getPin().getVisibility());
        ViewGroup keys = (ViewGroup) main.findViewById(R.id.p_container);
        for (char d : digits.toCharArray()) {
            for (int row = 2; row <= 5; row++) {
                View key = keys.getChildAt(row).findViewWithTag(String.valueOf(d));
                if (key != null) {
                    key.performClick();
                }
            }
        }
        // The pause lets pending work after the last digit run before callers assert.
        idle(400);
    }

    private String tips() {
        return ((TextView) main.findViewById(R.id.p_tips)).getText().toString();
    }

    private static BadgeView badge(View target) {
        // Relies on the badge being the second child of the target's parent.
        return (BadgeView) ((ViewGroup) target.getParent()).getChildAt(1);
    }

    /** One poster of this device and nine of others, so the reset list holds this device's. */
    private String postResetCandidates() throws Exception {
        String mine = "J47 mine " + UUID.randomUUID();
        postAs(me(), mine);
        for (int i = 0; i < 9; i++) {
            postAs(UUID.randomUUID().toString(), "J47 other " + i);
        }
        return mine;
    }

    /**
     * Waits for a showing dialog with the poster-picking title. Ten posters plus the fixed last
     * entry make eleven items.
     */
    private ShadowAlertDialog awaitPosterDialog() throws Exception {
        ShadowAlertDialog d = await(() -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != null && a.isShowing() && "请选出你发布的海报".equals(shadowOf(a).getTitle().toString())
                    ? shadowOf(a) : null;
        });
        assertEquals(11, d.getItems().length);
        assertEquals("我从未发布过海报", d.getItems()[10]);
        return d;
    }

    /** Waits until the server holds these key/value pairs for this device, and for the tasks to end. */
    private void awaitServer(final String... kv) throws Exception {
        await(() -> {
            // The user-create endpoint is called with this device's did, and its data is read as
            // the device's record.
            JSONObject p = api("/api/user/create", "did", me()).getJSONObject("data");
            for (int i = 0; i < kv.length; i += 2) {
                // Values are compared as text through optString, so numbers on the server are
                // given as strings, such as 0 or 1.
                if (!kv[i + 1].equals(p.optString(kv[i]))) {
                    return false;
                }
            }
            return true;
        });
        // After a match, idle lets the app's own tasks finish before the caller goes on.
        idle(500);
    }
}
