/*
 * Drives MainActivity under Robolectric through its left drawer and checks what each drawer action
 * shows. Each test seeds data with the Jobs helpers (post, api, me), builds the activity with
 * start(), taps drawer buttons with click(), then inspects the fragment in R.id.w_fragment_holder,
 * button selection, badges, the PIN pad and any started intents. The helpers share the controller
 * and main fields, which every start() replaces, so they only work after start(). Lists, badges
 * and the promo block fill in after the tap returns, so checks on them go through await or idle.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.MessageMainFragment;
import fm.huisheng.hsnewapp.fragments.MinePostFragment;
import fm.huisheng.hsnewapp.fragments.MineVoteFragment;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.fragments.WHomeNewFragment;
import fm.huisheng.hsnewapp.fragments.WMineFragment;
import fm.huisheng.hsnewapp.fragments.WSettingsFragment;
import fm.huisheng.hsnewapp.fragments.WebPageFragment;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J38-J42: the left drawer's sections, the PIN lock in front of the private ones, my posts and
 * likes, and the promo page, from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * Application instance, used for WPrefs writes made before start() builds the activity.
     */
    private Context app;
    /**
     * Lifecycle controller of the latest activity; rightPinStaysValidWhileTheProcessLives drives
     * pause, stop and restart through it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Activity that every helper queries; a second start() in one test swaps it for a fresh one.
     */
    private MainActivity main;

    /** Each test a fresh app (a device of its own, the PIN pad locked). */
    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
        // Taken after the reset, so preference writes in each test go to the current application
        // instance.
        app = HSApplication.getInstance();
    }

    @Test
    public void j38MyPostsNewestFirstAndAReplyShowsItsParent() throws Exception {
        // A random device id makes this post someone else's; -1 is passed wherever a post has no
        // parent.
        int parent = post(UUID.randomUUID().toString(), "J38 别人的", -1);
        int own = post(me(), "J38 我的", -1);
        // A reply by me, pointing at the other device's post.
        int reply = post(me(), "J38 我的回复", parent);
        start();
        click(R.id.btn_mleft_mine);
        WMineFragment mine = (WMineFragment) section();
        assertEquals(0, mine.getViewPager().getCurrentItem());
        AdapterView<?> grid = grid(mine, MinePostFragment.class);
        // Reply before own shows newest first, and the parent is missing because only my posts are
        // listed.
        assertEquals(Arrays.asList(reply, own), await(() -> ids(grid, 2)));
        // Position 0 is the reply, so the detail screen must carry the reply's id.
        grid.performItemClick(null, 0, 0);
        WDetailFragment d = detail();
        assertEquals(reply, d.getW().getId());
        // The first gallery page holds R.id.parent, which is awaited because it only becomes
        // visible after the parent has loaded.
        View thumb = ((ViewPager) d.getView().findViewById(R.id.w_gallery)).getChildAt(0).findViewById(R.id.parent);
        await(() -> thumb.getVisibility() == View.VISIBLE);
    }

    @Test
    public void j39MineSecondTabListsWhatIHearted() throws Exception {
        String other = UUID.randomUUID().toString();
        int first = post(other, "J39 甲", -1);
        int second = post(other, "J39 乙", -1);
        // A third post with no heart, which must not appear in the list.
        post(other, "J39 没心", -1);
        api("/api/whisper/heart", "did", me(), "whisper_id", "" + first);
        api("/api/whisper/heart", "did", me(), "whisper_id", "" + second);
        start();
        click(R.id.btn_mleft_mine);
        WMineFragment mine = (WMineFragment) section();
        // The tab strip's first child holds the tab views, so index 1 is the second tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mine.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("我喜欢的", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, mine.getViewPager().getCurrentItem());
        AdapterView<?> grid = grid(mine, MineVoteFragment.class);
        // Second before first: the later one leads, so position 1 at the next line is first.
        assertEquals(Arrays.asList(second, first), await(() -> ids(grid, 2)));
        grid.performItemClick(null, 1, 0);
        assertEquals(first, detail().getW().getId());
    }

    @Test
    public void j40DrawerSwapsSectionsMarksButtonsAndShowsBadges() throws Exception {
        // The nickname feeds the greeting checked below.
        WPrefs.setNickname(app, "阿声");
        String other = UUID.randomUUID().toString();
        int wid = post(me(), "J40", -1);
        start();
        // after the start, so no list load left over from an earlier test can read them first
        api("/api/whisper/heart", "did", other, "whisper_id", "" + wid);
        api("/api/message/send", "did", other, "user_did", me(), "whisper_id", "" + wid, "message", "你好");
        assertEquals("你好，阿声", ((TextView) main.findViewById(R.id.xs_main_hello_title)).getText().toString());
        // The settings badge reads "new" right after launch, with nothing done in the test.
        assertEquals("new", badge(R.id.btn_mleft_setting));
        XshMessage.getInstance().refreshMessagesWithLisenter(null);
        // One heart and one message came from the other device, so each badge should count 1 once
        // the refresh lands.
        await(() -> "1".equals(badge(R.id.btn_mleft_inbox)) && "1".equals(badge(R.id.btn_mleft_notify)));

        // the same section's button only switches the tab
        WHomeNewFragment home = (WHomeNewFragment) section();
        // Moved off page 0 so the next tap can be seen to reset it.
        home.getViewPager().setCurrentItem(2);
        click(R.id.btn_mleft_home);
        // Same instance: the home button did not rebuild the section.
        assertSame(home, section());
        assertEquals(0, home.getViewPager().getCurrentItem());
        click(R.id.btn_mleft_setting);
        assertTrue(section() instanceof WSettingsFragment);
        assertMarked(R.id.btn_mleft_setting);
        click(R.id.btn_mleft_notify);
        MessageMainFragment messages = (MessageMainFragment) section();
        // Notify opens the message section on page 1, and inbox on page 0 of the same instance.
        assertEquals(1, messages.getViewPager().getCurrentItem());
        assertMarked(R.id.btn_mleft_notify);
        click(R.id.btn_mleft_inbox);
        assertSame(messages, section());
        assertEquals(0, messages.getViewPager().getCurrentItem());
        assertMarked(R.id.btn_mleft_inbox);
        click(R.id.btn_mleft_home);
        // Coming back to home from another section builds a new fragment, unlike the tap at 129.
        assertNotSame(home, section());
        assertTrue(section() instanceof WHomeNewFragment);
        assertMarked(R.id.btn_mleft_home);
    }

    @Test
    public void j41PinGuardsPrivateSectionsUntilTheRightCode() throws Exception {
        WPrefs.pin(app, "1234");
        start();
        // No keypad at launch; it appears only when a private section is asked for.
        assertFalse(main.getPin().displayed);
        click(R.id.btn_mleft_inbox);
        assertEquals(View.VISIBLE, main.getPin().getVisibility());
        typePin("4321");
        // A wrong code shows the error, keeps the pad up and leaves the home section in place.
        assertEquals(View.VISIBLE, main.findViewById(R.id.w_pin_error).getVisibility());
        assertEquals(View.VISIBLE, main.getPin().getVisibility());
        assertTrue(section() instanceof WHomeNewFragment);
        typePin("1234");
        assertEquals(View.GONE, main.getPin().getVisibility());
        // The right code hides the pad and opens the section that was asked for before it.
        assertTrue(section() instanceof MessageMainFragment);
        // valid from now on: mine opens without the keypad
        click(R.id.btn_mleft_mine);
        assertFalse(main.getPin().displayed);
        assertTrue(section() instanceof WMineFragment);
    }

    @Test
    public void j42PromoBlockOpensItsPageWithTheDeviceQuery() throws Exception {
        // The channel preference must reach the page's query as channel=j42.
        WPrefs.prefs(app).edit().putString("channel", "j42").commit();
        // The test reads the same block the app will show, to compare its title and address.
        JSONObject ad = api("/api/promo/leftAdBlock", "did", me()).getJSONObject("data")
                .getJSONObject("data");
        start();
        TextView promo = (TextView) main.findViewById(R.id.btn_ad_block);
        await(() -> main.findViewById(R.id.ly_ad_block).getVisibility() == View.VISIBLE);
        assertEquals(ad.getString("title"), promo.getText().toString());
        assertEquals("new", badge(R.id.btn_ad_block));
        promo.performClick();
        // Opening the block clears its "new" badge.
        assertEquals(null, badge(R.id.btn_ad_block));

        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPageFragment.class.getName(), page.getStringExtra("intent_params_fragment_name"));
        ArbitraryFragmentActivity a = Robolectric.buildActivity(ArbitraryFragmentActivity.class, page).setup().get();
        WebView web = (WebView) a.findViewById(R.id.wp_webview);
        // With a did of abc and a VER of 3, the tail reads
        // ?did=abc&device_type=1&channel=j42&ver=3 after the block's web_url.
        assertEquals(ad.getString("web_url") + "?did=" + me() + "&device_type=1&channel=j42&ver=" + HSApplication.VER,
                shadowOf(web).getLastLoadedUrl());
        assertEquals(ad.getString("title"), a.getSupportActionBar().getTitle().toString());
    }

    // ---- rules

    /** With a PIN but the lock off, the private sections open at once. */
    @Test
    public void lockOffSkipsTheKeypad() throws Exception {
        WPrefs.pin(app, "1234");
        // A PIN is stored but its lock is switched off.
        WPrefs.pinenabled(app, false);
        start();
        click(R.id.btn_mleft_notify);
        assertFalse(main.getPin().displayed);
        assertTrue(section() instanceof MessageMainFragment);
    }

    /** The right PIN stays valid while the process lives: leaving and coming back asks no more. */
    @Test
    public void rightPinStaysValidWhileTheProcessLives() throws Exception {
        WPrefs.pin(app, "1234");
        start();
        click(R.id.btn_mleft_mine);
        typePin("1234");
        assertTrue(section() instanceof WMineFragment);
        // The same activity goes through a full stop and restart, so only state kept in the
        // process can carry the accepted PIN.
        controller.pause().stop().restart().start().resume();
        // Gives the resumed activity time to settle before its pad state is read.
        idle(400);
        assertFalse(main.getPin().displayed);
        click(R.id.btn_mleft_inbox);
        assertFalse(main.getPin().displayed);
        assertTrue(section() instanceof MessageMainFragment);
    }

    /** "new" marks a block not yet opened; it comes back only for a block with another address. */
    @Test
    public void promoNewOnlyForAnotherBlock() throws Exception {
        String url = api("/api/promo/leftAdBlock", "did", me()).getJSONObject("data")
                .getJSONObject("data").getString("web_url");
        // Recording the block's own address marks it as already opened, so no badge shows.
        WPrefs.setLeftDrawerAdUrl(url);
        start();
        await(() -> main.findViewById(R.id.ly_ad_block).getVisibility() == View.VISIBLE);
        assertEquals(null, badge(R.id.btn_ad_block));
        // A different recorded address makes the newly built activity treat the block as unseen.
        WPrefs.setLeftDrawerAdUrl(url + "/old");
        start();
        await(() -> "new".equals(badge(R.id.btn_ad_block)));
    }

    // ---- helpers

    private void start() {
        // setup() carries the new activity through create, start and resume, so its views exist on
        // return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Lets work posted by the tap run before the caller checks the result.
        idle(100);
    }

    private Fragment section() {
        return main.getSupportFragmentManager().findFragmentById(R.id.w_fragment_holder);
    }

    private void assertMarked(int id) {
        // The five section buttons; exactly the one given must be selected and all the others not.
        for (int b : new int[] { R.id.btn_mleft_home, R.id.btn_mleft_inbox, R.id.btn_mleft_notify,
                R.id.btn_mleft_mine, R.id.btn_mleft_setting }) {
            assertEquals(b == id, main.findViewById(b).isSelected());
        }
    }

    /** The badge's text on that drawer button, or null when no badge shows. */
    private String badge(int id) {
        // The badge is the second child of the button's parent, so this depends on that layout
        // order.
        View badge = ((ViewGroup) main.findViewById(id).getParent()).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : null;
    }

    private void typePin(String digits) {
        ViewGroup keys = (ViewGroup) main.findViewById(R.id.p_container);
        for (char d : digits.toCharArray()) {
            // Key rows are children 2 through 5 of the pad; each digit is looked up by tag in
            // every row and clicked wherever it is found.
            for (int row = 2; row <= 5; row++) {
                View key = keys.getChildAt(row).findViewWithTag(String.valueOf(d));
                if (key != null) {
                    key.performClick();
                }
            }
        }
        // One wait after all the digits, so the code is checked before the caller asserts.
        idle(400);
    }

    /** The grid of the section's tab of that class, once its view is there. */
    private static AdapterView<?> grid(Fragment section, Class<?> tab) throws Exception {
        // Returns null until a child fragment of that class has a view, then the inner GridView of
        // its LoadMoreGridView.
        return await(() -> {
            for (Fragment f : section.getChildFragmentManager().getFragments()) {
                if (tab.isInstance(f) && f.getView() != null) {
                    return ((LoadMoreGridView) f.getView().findViewById(R.id.w_gv)).getGridView();
                }
            }
            return null;
        });
    }

    /** The ids the grid shows, once there are at least n. */
    private static List<Integer> ids(AdapterView<?> grid, int n) {
        List<Integer> ids = new ArrayList<Integer>();
        // With no adapter yet, the list stays empty and the result below is null.
        if (grid.getAdapter() != null) {
            for (ShowData d : ((WAdapter) grid.getAdapter()).getAllData()) {
                ids.add(((W) d).getId());
            }
        }
        // For n = 2 with one id shown, null comes back, which tells a polling caller there is
        // nothing yet.
        return ids.size() >= n ? ids : null;
    }

    /** The detail screen the last tap started. */
    private WDetailFragment detail() {
        // Taking the next started intent consumes it, so each call sees the intent after the
        // previous one.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(WDetailFragment.class.getName(), i.getStringExtra("intent_params_fragment_name"));
        // Builds the host activity from that intent and takes the fragment it placed in
        // layout_fragment_container.
        return (WDetailFragment) Robolectric.buildActivity(ArbitraryFragmentActivity.class, i).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.layout_fragment_container);
    }
}
