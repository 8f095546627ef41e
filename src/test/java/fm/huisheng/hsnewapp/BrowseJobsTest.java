/*
 * Robolectric tests that drive the real MainActivity and its tab fragments against a running local
 * server through the Jobs helpers api, postAs, await, until and idle. Each test starts from
 * Jobs.freshApp, builds the screens it needs, and polls adapter data with shown() or until(),
 * because loads finish on background threads. The helpers find tabs by tapping the strip, read and
 * tap feed cells while accounting for header rows, and catch opened screens as intents to
 * ArbitraryFragmentActivity, checking their fragment name and argument bundle. The location tests
 * feed the shadow LocationManager fixes of chosen accuracy and age.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.postAs;
import static fm.huisheng.hsnewapp.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.adapter.AbstractAdapter;
import fm.huisheng.hsnewapp.adapter.CopyOfWAdapter;
import fm.huisheng.hsnewapp.adapter.DiscoverAdapter;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.adapter.WReplyAdapter;
import fm.huisheng.hsnewapp.adapter.row.DiscoverTopicRowAdapter;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.data.Whisper;
import fm.huisheng.hsnewapp.fragments.CategoryFragment;
import fm.huisheng.hsnewapp.fragments.TopicFragment;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.fragments.WDiscoverFragment;
import fm.huisheng.hsnewapp.fragments.WFragment;
import fm.huisheng.hsnewapp.fragments.WHotFramgent;
import fm.huisheng.hsnewapp.fragments.WNearbyNewFragment;
import fm.huisheng.hsnewapp.fragments.WRecentNewFragment;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Browsing jobs J4-J10 and J53, run from the home screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /** The hot tab's first page: a page of whispers with the albums placed in it. */
    private static final Predicate<List<ShowData>> HOT_PAGE = l -> ids(l).size() == 20 && l.size() > 20;

    /** 杭州: whispers and fixes of these tests sit around it. */
    private static final double LAT = 30.259, LNG = 120.13;

    @BeforeClass
    public static void server() throws Exception {
        // The server must be up first, because the page-2 check below already calls it.
        StandIn.ensureRunning();
        // a second page for the feeds and for album 1 (a page holds 20)
        if (api("/api/topic/whisperList", "topic_id", "1", "page", "2").getJSONObject("data")
                .getJSONArray("data").length() == 0) {
            // Twenty-one posts is one more than a page, so album 1 has a second page even if it
            // held no whispers before.
            for (int i = 0; i < 21; i++) {
                post("毕业 " + i, "topic_id", "1");
            }
        }
    }

    /** Each test a fresh app; and none leaves its location state to later tests. */
    @Before
    @After
    public void fresh() throws Exception {
        // The fresh start runs both before and after each test, so a test that fails part way
        // still leaves nothing for the next one.
        Jobs.freshApp();
    }

    @Test
    public void hotTabListsByHeatWithAlbumsThatOpen() throws Exception {
        // Two hearts on a new post put it among the hot ranking with non-zero heat.
        hearts(post("J4 热门"), 2);
        MainActivity main = home();
        WHotFramgent hot = tab(home(main), 0, WHotFramgent.class);
        List<ShowData> shown = shown(hot, HOT_PAGE);
        // hottest first, the newer first among equals; the albums where the server placed them
        List<ShowData> ws = new ArrayList<ShowData>(shown);
        // Albums are taken out so that only whispers are compared with the heat order.
        ws.removeIf(d -> d instanceof Topic);
        List<ShowData> byHeat = new ArrayList<ShowData>(ws);
        // Heat is likes plus comments, negated to sort in descending order, and ties go to the
        // higher id. For example, two posts of heat 5 with ids 41 and 40 sort as 41 before 40.
        byHeat.sort(Comparator.comparingInt((ShowData d) -> -((W) d).getLikeit() - ((W) d).getCommentCount())
                .thenComparingInt(d -> -((W) d).getId()));
        assertEquals(byHeat, ws);
        Topic album = null;
        for (ShowData d : shown) {
            if (d instanceof Topic) {
                // Each album must sit at the list index its own position field names.
                assertEquals(((Topic) d).getPosition(), shown.indexOf(d));
                album = (Topic) d;
            }
        }

        // The tapped whisper is sixth among whispers only, so the detail screen receives index 5
        // and a list with no albums in it.
        Bundle detail = args(tap(main, hot, shown.indexOf(ws.get(5)), WDetailFragment.class));
        assertEquals(5, detail.getInt("bundle_params_list_position"));
        assertEquals(ws, detail.getSerializable("bundle_params_serializable_whisper_list"));
        Bundle opened = args(tap(main, hot, shown.indexOf(album), TopicFragment.class));
        assertEquals(album.getId(), ((Topic) opened.getSerializable("bundle_params_topic")).getId());
    }

    @Test
    public void feedPullReloadsAndScrollingToTheEndLoadsTheNextPage() throws Exception {
        WHotFramgent hot = tab(home(home()), 0, WHotFramgent.class);
        final List<ShowData> page1 = shown(hot, HOT_PAGE);
        W first = (W) page1.get(0);
        // One more heart on the first item raises its like count on the server, which gives the
        // pull below something visible to reload.
        hearts(first.getId(), 1);
        pull(hot);
        // The pull is proven to reload only by the same first item coming back with a higher like
        // count.
        shown(hot, l -> ((W) l.get(0)).getId() == first.getId() && ((W) l.get(0)).getLikeit() > first.getLikeit());
        scrollToEnd(hot);
        // the second page is appended, without albums
        List<ShowData> all = shown(hot, l -> l.size() > page1.size());
        // Every item past the first page's length must be a whisper.
        assertTrue(all.subList(page1.size(), all.size()).stream().allMatch(d -> d instanceof W));
    }

    @Test
    public void latestTabListsNewestFirstPagedByTheServerCursor() throws Exception {
        final int mine = post("J5 最新");
        WRecentNewFragment latest = tab(home(home()), 2, WRecentNewFragment.class);
        // The test waits until the fresh post is in view, so the first page is known to include
        // it.
        List<Integer> page1 = ids(shown(latest, l -> ids(l).contains(mine)));
        assertEquals(20, page1.size());
        // a post after the first page does not shift the second one
        int later = post("J5 更新");
        scrollToEnd(latest);
        List<Integer> all = ids(shown(latest, l -> l.size() > 20));
        // The later post is newer than the whole first page, so a second page built from the
        // server's cursor must not contain it.
        assertTrue(!all.contains(later));
        // A descending TreeSet of the same ids drops duplicates, so equality proves both that the
        // order is newest first and that no whisper appears twice.
        assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(all).descendingSet()), all);
    }

    @Test
    public void feedPageThatFailsToLoadLeavesLoadingMoreOn() throws Exception {
        MainActivity main = home();
        // The hot feed and the latest feed are both checked the same way.
        WFragment[] feeds = { tab(home(main), 0, WHotFramgent.class), tab(home(main), 2, WRecentNewFragment.class) };
        for (WFragment f : feeds) {
            shown(f, l -> l.size() >= 20);
            LoadMoreGridView more = (LoadMoreGridView) f.getView().findViewById(R.id.w_gv);
            // The loading flag is private, so reflection is used to read when the failed load has
            // ended.
            Field loading = LoadMoreGridView.class.getDeclaredField("mIsLoadingMore");
            loading.setAccessible(true);
            // the network is down: requests go to a port nothing listens on
            HttpParams net = HSRequest.getInstance().getAsyncHttpClient().getHttpClient().getParams();
            net.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 1));
            // The proxy sits on the shared HTTP client, so the finally block must remove it or
            // every later request in the suite would fail too.
            try {
                more.startLoadMore();
                // This waits for the failed request to clear the flag again.
                until(() -> !loading.getBoolean(more));
            } finally {
                net.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }
            // not "no more content": scrolling on asks again
            assertEquals(1, adapter(f).getmLoadingStatus());
        }
    }

    @Test
    public void nearbyTabListsByDistanceFromTheFix() throws Exception {
        // a spot far from other whispers; posted nearest first, so newest first would be the wrong order
        double lat = 20 + Math.random() * 30, lng = 80 + Math.random() * 40;
        double[] km = { 0.5, 3, 15, 45 };
        String[] labels = { "1公里内", "5公里内", "20公里内", "50公里内" };
        final int[] mine = new int[km.length];
        for (int i = 0; i < km.length; i++) {
            // One degree of latitude is about 111.2 km, so km/111.2 moves a post that far north.
            // For example, 3 km adds about 0.027 degrees.
            mine[i] = post("J6 " + km[i], "lat", "" + (lat + km[i] / 111.2), "lng", "" + lng);
        }
        // A 30 m fix at the spot itself makes the device's place the centre of the distances.
        gps(lat, lng, 30);
        WNearbyNewFragment nearby = tab(home(home()), 3, WNearbyNewFragment.class);
        // The test waits for the farthest post, which means all four have loaded.
        List<Integer> shown = ids(shown(nearby, l -> ids(l).contains(mine[3])));
        for (int i = 0; i < km.length; i++) {
            assertEquals(i, shown.indexOf(mine[i]));
            // Each cell must show the distance label at the same index as its distance in km.
            assertEquals(labels[i], cell(nearby, mine[i], R.id.w_bot_txt3));
        }
    }

    @Test
    public void nearbyWithoutLocationShowsTheEmptyTipThenMyCity() throws Exception {
        // location() turns location on, so it is switched off only after that call.
        location().setLocationEnabled(false);
        WNearbyNewFragment nearby = tab(home(home()), 3, WNearbyNewFragment.class);
        // the server knows no place of this device: nothing to show
        final View tips = nearby.getView().findViewById(R.id.layout_tips);
        until(() -> tips.getVisibility() == View.VISIBLE && find(tips, "附近还没有海报") != null);
        // The grid header's tip is also shown while the list is empty.
        assertEquals(View.VISIBLE, header(nearby).findViewById(R.id.view_tips).getVisibility());
        // once it knows one (an earlier fix), the same city's whispers show with the city's name
        // two, as the last cell of an odd list is the grid's footer
        post("J6 同城", "lat", "" + (LAT + 0.02), "lng", "" + LNG, "location_str", "断桥");
        final int mine = post("J6 同城", "lat", "" + (LAT + 0.02), "lng", "" + LNG, "location_str", "断桥");
        // This gives the server this device's place directly, just as an accepted fix would.
        api("/api/user/update", "did", me(), "lat", "" + LAT, "lng", "" + LNG);
        // A pull reloads the feed now that the place is known.
        pull(nearby);
        shown(nearby, l -> ids(l).contains(mine));
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals("杭州市", cell(nearby, mine, R.id.w_bot_txt3));
    }

    @Test
    public void acceptedLocationFixesAreCachedAndSentToTheServer() throws Exception {
        gps(LAT, LNG, 50);
        WLocation.getLocation();
        // Prefs hold a float, so the expected value is cast to float before the exact comparison
        // with delta 0.
        assertEquals((float) LAT, WPrefs.prefs(AppContext.getContext()).getFloat("cachedLat", 0), 0);
        awaitServerCity("杭州市");
        // a more accurate fix replaces it, a less accurate one is kept out
        gps(31.1955, 121.4368, 20);
        WLocation.getLocation();
        awaitServerCity("上海市");
        // A 500 m fix is coarser than the cached 20 m one, so the cached latitude must stay at the
        // previous fix.
        gps(30.5054, 114.4, 500);
        WLocation.getLocation();
        assertEquals(31.1955f, WPrefs.prefs(AppContext.getContext()).getFloat("cachedLat", 0), 0);
    }

    @Test
    public void aLastKnownFixDaysOldIsNotTakenButAFreshOneIs() throws Exception {
        // The last known fix is 3*24*3600*1000 = 259,200,000 ms old, which is three days.
        gps(LAT, LNG, 50, 3 * 24 * 3600 * 1000L);
        WLocation.getLocation();
        assertNull(WLocation.l);
        // A live update from the provider is taken instead of the old fix.
        location().simulateLocation(fix(31.1955, 121.4368, 50));
        Jobs.idle(100);
        assertEquals(31.1955, WLocation.l.getLatitude(), 0);
    }

    @Test
    public void aLessAccurateFixMinutesLaterReplacesTheOldPlace() throws Exception {
        // The fix is accurate to 20 m but taken ten minutes back, so the 100 m fix taken now must
        // still replace it.
        gps(LAT, LNG, 20, 10 * 60 * 1000L);
        WLocation.getLocation();
        gps(31.1955, 121.4368, 100);
        WLocation.getLocation();
        awaitServerCity("上海市");
    }

    @Test
    public void anUpdateRequestWithFewerThanThreeFixesEnds() throws Exception {
        // This turns location and GPS on before the request is made.
        location();
        WLocation.getLocation();
        // one rough fix, then no more (the device stays still)
        location().simulateLocation(fix(LAT, LNG, 1500));
        // Advancing the looper clock lets the request's own timing run with only one fix received.
        Jobs.idle(61000);
        // the provider is let go, and a later call asks again
        assertTrue(location().getLocationUpdateListeners().isEmpty());
        WLocation.getLocation();
        assertEquals(1, location().getLocationUpdateListeners().size());
    }

    @Test
    @Config(shadows = NoFreeCoarseProvider.class)
    public void noProviderForTheFreeCoarseCriteriaLeavesNoRequestHanging() throws Exception {
        location();
        // Calling twice checks that the first call left nothing behind that changes the second
        // call's result.
        assertFalse(WLocation.getLocation());
        assertFalse(WLocation.getLocation());
    }

    @Test
    public void hotTabShowsAKeptPageWithAlbumsPlacedPastItsEnd() throws Exception {
        // The first start fills the kept first page that the second start reads.
        shown(tab(home(home()), 0, WHotFramgent.class), HOT_PAGE);
        // the page kept from an earlier start held two whispers, its albums placed at 3 and 8
        JSONArray ws = new JSONArray(KVCache.getInstance().get("007p1", null, Integer.MAX_VALUE));
        KVCache.getInstance().set("007p1", new JSONArray().put(ws.get(0)).put(ws.get(1)).toString());
        // The test waits for a full hot page even though the kept page holds only two whispers.
        shown(tab(home(home()), 0, WHotFramgent.class), HOT_PAGE);
    }

    @Test
    public void hotTabLoadsWhenLeftDuringItsFirstLoad() throws Exception {
        // the server is slow: the first load is still on its way when the user leaves
        List<Runnable> slow = new ArrayList<Runnable>();
        // Background tasks are queued instead of run, which holds back the first load.
        ShadowPausedAsyncTask.overrideExecutor(slow::add);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WHotFramgent hot = tab(home(c.get()), 0, WHotFramgent.class);
        // The activity is paused and stopped while its load is still unfinished.
        c.pause().stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The override is cleared before the queued tasks run on the real pool, so tasks started
        // afterwards run normally.
        slow.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        c.restart().start().resume();
        shown(hot, HOT_PAGE);
        // Once the page arrives after the restart, the grid must be visible.
        assertEquals(View.VISIBLE, hot.getView().findViewById(R.id.w_gv).getVisibility());
    }

    @Test
    public void discoverTabShowsCategoriesAndAlbumsThatOpen() throws Exception {
        int mine = post("J7 深夜", "topic_id", "3");
        MainActivity main = home();
        ListView list = discover(main);
        // Position 0 of the list adapter is the header that holds the categories.
        View categories = list.getAdapter().getView(0, null, list);
        for (String name : "心情 校园 情感 吐槽 梦想 旅行".split(" ")) {
            assertTrue(find(categories, name) != null);
        }
        // Albums start after the header rows, and the loop scans for the album with id 3.
        int i = list.getHeaderViewsCount();
        while (((Topic) list.getAdapter().getItem(i)).getId() != 3) {
            i++;
        }
        View row = list.getAdapter().getView(i, null, list);
        assertEquals("深夜食堂", text(row, R.id.title));
        assertEquals("夜里想起的那些味道", text(row, R.id.desc));
        // ig1 is the album's first picture, which opens the detail screen whose list starts with
        // the fresh post.
        row.findViewById(R.id.ig1).performClick();
        Bundle detail = args(opened(main, WDetailFragment.class));
        assertEquals(mine, ((W) ((List<?>) detail.getSerializable("bundle_params_serializable_whisper_list")).get(0))
                .getId());
        row.findViewById(R.id.enter_layout).performClick();
        Topic topic = (Topic) args(opened(main, TopicFragment.class)).getSerializable("bundle_params_topic");
        assertEquals(3, topic.getId());
        ((View) find(categories, "梦想").getParent()).performClick();
        // The fifth name in the list above must open category id 5.
        assertEquals(5, args(opened(main, CategoryFragment.class)).getInt("bundle_params_category_id"));
    }

    @Test
    public void discoverRowReboundToAnAlbumWithoutWhispersOpensNone() throws Exception {
        MainActivity main = home();
        ListView list = discover(main);
        int i = list.getHeaderViewsCount();
        while (((Topic) list.getAdapter().getItem(i)).getId() != 1) {
            i++;
        }
        View row = list.getAdapter().getView(i, null, list);
        Topic empty = new Topic();
        empty.setWhispers(new ArrayList<Whisper>());
        // The same row view is rebound in place to an album with an empty whisper list. Tapping
        // any of its three pictures must then start nothing.
        DiscoverTopicRowAdapter.bindView(main, row, Arrays.asList(empty), 0);
        for (int id : new int[] { R.id.ig1, R.id.ig2, R.id.ig3 }) {
            row.findViewById(id).performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void discoverShowsALastCategoryRowOfOne() throws Exception {
        JSONArray cats = api("/api/category/li").getJSONArray("data");
        // A seventh category is a copy of the first with a new id and name.
        cats.put(new JSONObject(cats.getJSONObject(0).toString()).put("id", 7).put("name", "七夕"));
        // seven categories, as the server answered earlier today: the tab reads its cache first
        KVCache.getInstance().set("011", cats.toString());
        ListView list = discover(home());
        // With seven categories the last category row holds a single cell, and that cell must
        // still render.
        assertTrue(find(list.getAdapter().getView(0, null, list), "七夕") != null);
    }

    @Test
    public void categoryShowsHotAndNewestAndSwitchesCategory() throws Exception {
        final int older = post("J8 热", "category_id", "5");
        // In category 5, three hearts make the older post the hotter one, while the newer post is
        // the more recent.
        hearts(older, 3);
        final int newer = post("J8 新", "category_id", "5");
        final int other = post("J8 旅行", "category_id", "6");
        MainActivity main = home();
        ListView list = discover(main);
        ((View) find(list.getAdapter().getView(0, null, list), "梦想").getParent()).performClick();
        Fragment category = start(opened(main, CategoryFragment.class));
        WFragment hot = tab(category, 0, CategoryFragment.HotFragment.class);
        // The hot tab puts the hearted older post first, and the newest tab puts the newer post
        // first.
        shown(hot, l -> before(l, older, newer));
        WFragment newest = tab(category, 1, CategoryFragment.NewestFragment.class);
        shown(newest, l -> before(l, newer, older));
        // 旅行 from the action bar's list: both tabs reload with that category only
        ((ActionBarActivity) category.getActivity()).getSupportActionBar().setSelectedNavigationItem(5);
        for (WFragment f : new WFragment[] { hot, newest }) {
            // Every item must be in category 6, which proves that the earlier category's items
            // were dropped.
            shown(f, l -> ids(l).contains(other) && l.stream().allMatch(d -> ((W) d).getCategory_id() == 6));
        }
    }

    @Test
    public void categoryRebuiltByTheSystemStillSwitchesCategory() throws Exception {
        final int other = post("J8 旅行 重建", "category_id", "6");
        Bundle args = new Bundle();
        args.putInt(CategoryFragment.BUNDLE_PARAMS_CATEGORY_ID, 5);
        Fragment category = restored(CategoryFragment.class, args);
        final ActionBar bar = ((ActionBarActivity) category.getActivity()).getSupportActionBar();
        // The action bar's list fills in asynchronously after the rebuild, so the test waits until
        // it has at least six entries before selecting.
        until(() -> bar.getNavigationItemCount() > 5);
        WFragment hot = tab(category, 0, CategoryFragment.HotFragment.class);
        bar.setSelectedNavigationItem(5);
        shown(hot, l -> ids(l).contains(other) && l.stream().allMatch(d -> ((W) d).getCategory_id() == 6));
    }

    @Test
    public void albumShowsItsHeaderTogglesHotAndNewestAndPages() throws Exception {
        final int older = post("J9 热", "topic_id", "1");
        hearts(older, 3);
        final int newer = post("J9 新", "topic_id", "1");
        final TopicFragment album = album(home());
        View header = header(album);
        assertEquals("写给即将离开的校园", text(header, R.id.desc));
        // the album's banner replaces the loading picture
        until(() -> shadowOf(((ImageView) header.findViewById(R.id.banner)).getDrawable()).getCreatedFromResId()
                != R.drawable.w_loading2);
        // The pinned bar carries its own hot and newest buttons, and they must stay in step with
        // the header's buttons.
        View pinned = pinned(album);
        shown(album, l -> before(l, older, newer));
        assertTrue(header.findViewById(R.id.btn_hot).isSelected() && pinned.findViewById(R.id.btn_hot).isSelected());

        header.findViewById(R.id.btn_newest).performClick();
        // A click on the header's button also updates the pinned bar, and the click on the pinned
        // bar further down updates the header.
        assertTrue(pinned.findViewById(R.id.btn_newest).isSelected());
        assertTrue(!pinned.findViewById(R.id.btn_hot).isSelected());
        // Toggling to newest reloads from page 1, so exactly 20 items show.
        shown(album, l -> before(l, newer, older) && l.size() == 20);
        // the next page comes at the end; the bar is pinned once the header has gone
        scrollToEnd(album);
        shown(album, l -> l.size() > 20);
        until(() -> pinned.getVisibility() == View.VISIBLE);
        pinned.findViewById(R.id.btn_hot).performClick();
        assertTrue(header.findViewById(R.id.btn_hot).isSelected());
        assertTrue(!header.findViewById(R.id.btn_newest).isSelected());
        // Toggling back to hot drops the extra page and shows a single page of 20 again.
        shown(album, l -> before(l, older, newer) && l.size() == 20);
    }

    @Test
    public void albumRebuiltByTheSystemKeepsItsAlbum() throws Exception {
        // Only the fields set here are in the arguments, and the rebuilt screen must show its
        // header from them alone.
        Topic topic = new Topic();
        topic.setId(1);
        topic.setDescription("写给即将离开的校园");
        topic.setIseditor(0);
        Bundle args = new Bundle();
        args.putSerializable(TopicFragment.BUNDLE_PARAMS_TOPIC, topic);
        TopicFragment album = (TopicFragment) restored(TopicFragment.class, args);
        assertEquals("写给即将离开的校园", text(header(album), R.id.desc));
        shown(album, l -> l.size() == 20);
    }

    @Test
    public void favouringAnAlbumFlipsTheIconAndTheServersFavourites() throws Exception {
        TopicFragment album = album(home());
        final ImageView favor = (ImageView) header(album).findViewById(R.id.w_favor);
        final ImageView pinnedFavor = (ImageView) pinned(album).findViewById(R.id.w_favor);
        // The favour icon appears only once the album's header has loaded.
        until(() -> favor.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_favor_add, shadowOf(favor.getDrawable()).getCreatedFromResId());

        favor.performClick();
        until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The pinned copy also switches its icon, so both copies follow one favoured state.
        assertEquals(R.drawable.ic_favor_cancel, shadowOf(pinnedFavor.getDrawable()).getCreatedFromResId());
        assertEquals(1, favourites().length());
        // The album opened by album() is the first album card of the hot tab, and the test expects
        // it to be id 1.
        assertEquals(1, favourites().getJSONObject(0).getInt("id"));

        pinnedFavor.performClick();
        until(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_favor_add, shadowOf(favor.getDrawable()).getCreatedFromResId());
        assertEquals(0, favourites().length());
    }

    @Test
    public void browseModeDecidesHowCellsShow() throws Exception {
        // The whisper comes from the server and is converted by the app's own HSHelper.
        W w = HSHelper.convertToW(api("/api/whisper/w", "wid", "" + post("J4 模式")).getJSONObject("data"));
        WAdapter adapter = new WAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        ArrayList<ShowData> items = new ArrayList<ShowData>();
        items.add(w);
        // Two copies are added so that position 0 is not the last cell of an odd-length list,
        // which the grid uses for its footer.
        items.add(w);
        adapter.refreshNewItemsData(items);
        GridView parent = new GridView(adapter.getContext());
        // 0 个性: the poster only; 1 清爽: background and text; 2 极速: text on a colour, no picture
        int[] wrapper = { View.GONE, View.VISIBLE, View.VISIBLE };
        for (int mode = 0; mode < 3; mode++) {
            WPrefs.setBrowseType(mode);
            View cell = adapter.getView(0, null, parent);
            assertEquals(wrapper[mode], cell.findViewById(R.id.content_wrapper).getVisibility());
            // Modes 1 and 2 show the decorated text, and mode 0 leaves the text view empty.
            assertEquals(mode > 0 ? w.getDecorateContent() : "", text(cell, R.id.w_content));
            // Only mode 2 leaves the image view without a drawable.
            assertEquals(mode == 2, ((ImageView) cell.findViewById(R.id.w_image)).getDrawable() == null);
        }
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void neatCellReboundToAnItemWithoutPictureDropsTheOldLoad() throws Exception {
        WPrefs.setBrowseType(1);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        W old = new W(), bare = new W();
        Topic oldTopic = new Topic(), bareTopic = new Topic();
        old.setContent("J44 旧");
        oldTopic.setLatest_content("J44 旧");
        bare.setContent("J44 无图");
        bareTopic.setLatest_content("J44 无图");
        // Each row lists an adapter, an item with a picture, one without a picture, the text view
        // id and the image view id.
        Object[][] cases = { { new WAdapter(a), old, bare, R.id.w_content, R.id.w_image },
                { new CopyOfWAdapter(a), old, bare, R.id.w_content, R.id.w_image },
                { new WReplyAdapter(a), old, bare, R.id.r_content, R.id.r_image },
                { new DiscoverAdapter(a), oldTopic, bareTopic, R.id.w_text, R.id.image } };
        for (Object[] c : cases) {
            // a picture not loaded before, so it is still on its way when the cell is rebound
            String picture = "http://image-cdn.example/img/" + UUID.randomUUID() + ".jpg";
            old.setSourceUrl(picture);
            oldTopic.setLatest_source_url(picture);
            AbstractAdapter adapter = (AbstractAdapter) c[0];
            // The items are old, bare, bare: position 0 has the picture, and the third item keeps
            // position 1 from being the last cell.
            adapter.refreshNewItemsData(new ArrayList(Arrays.asList(c[1], c[2], c[2])));
            GridView parent = new GridView(a);
            long ended = loadsEnded();
            // The cell built for position 0 is passed back in as the recycled view for position 1,
            // just as a scrolling grid would do.
            View cell = adapter.getView(1, adapter.getView(0, null, parent), parent);
            ImageView image = (ImageView) cell.findViewById((Integer) c[4]);
            // The drawable right after rebinding is the placeholder for an item with no picture.
            Drawable placeholder = image.getDrawable();
            // The test waits for the old picture's download to end, whether shown or dropped, and
            // idle then runs whatever that download posted to the main looper.
            until(() -> loadsEnded() > ended);
            idle(100);
            assertEquals("J44 无图", text(cell, (Integer) c[3]));
            // The same placeholder object proves that the ended download did not paint the old
            // picture into the rebound cell.
            assertSame(placeholder, image.getDrawable());
        }
    }

    // ---- the app

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment home(MainActivity main) {
        // The fragment in the home holder is the tabbed home screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.w_fragment_holder);
    }

    /** Taps the tab with this index of a tabbed screen; returns the tab's screen once shown. */
    private static <T extends Fragment> T tab(final Fragment host, int index, final Class<T> type) throws Exception {
        // The strip's first child holds one view per tab, in page order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) host.getView().findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(index).performClick();
        // The pager must be on that page straight after the click.
        assertEquals(index, ((ViewPager) host.getView().findViewById(R.id.pager)).getCurrentItem());
        // The method waits for a child fragment of the given class that already has its view.
        return await(() -> host.getChildFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.getView() != null).map(type::cast).findFirst().orElse(null));
    }

    /** The Discover tab's list once it holds the category header and the albums. */
    private static ListView discover(MainActivity main) throws Exception {
        final ListView list = (ListView) tab(home(main), 1, WDiscoverFragment.class).getView()
                .findViewById(R.id.w_discover_lv);
        // the categories' header and the first albums come in apart; the list always has its footer
        return await(() -> list.getHeaderViewsCount() == 1 && list.getAdapter() != null
                && list.getAdapter().getCount() > 1 + list.getFooterViewsCount() ? list : null);
    }

    /** Opens the first album card of the hot tab. */
    private static TopicFragment album(MainActivity main) throws Exception {
        WHotFramgent hot = tab(home(main), 0, WHotFramgent.class);
        List<ShowData> shown = shown(hot, HOT_PAGE);
        // This is the list index of the first album card on the hot page.
        int i = shown.indexOf(shown.stream().filter(d -> d instanceof Topic).findFirst().get());
        return (TopicFragment) start(tap(main, hot, i, TopicFragment.class));
    }

    /**
     * How many downloads the image loader has ended, shown or dropped as no longer wanted; what one shows is
     * posted to the main looper before it ends.
     */
    private static long loadsEnded() throws Exception {
        // The image loader keeps its task executor private, so reflection reaches it. Its
        // completed-task count rises by one as each download ends.
        Field engine = ImageLoader.class.getDeclaredField("engine");
        engine.setAccessible(true);
        Object e = engine.get(ImageLoader.getInstance());
        Field f = e.getClass().getDeclaredField("taskExecutor");
        f.setAccessible(true);
        return ((ThreadPoolExecutor) f.get(e)).getCompletedTaskCount();
    }

    private static GridView grid(WFragment f) {
        return ((LoadMoreGridView) f.getView().findViewById(R.id.w_gv)).getGridView();
    }

    /** The header above a feed's items. */
    private static View header(WFragment f) {
        // Position 0 of the grid adapter is the header row, and a new view is built for it here.
        return grid(f).getAdapter().getView(0, null, grid(f));
    }

    /** The album's bar pinned over the grid once the header scrolls away. */
    private static View pinned(WFragment f) {
        ViewGroup wrapper = (ViewGroup) f.getView().findViewById(R.id.w_fragment_wrapper);
        // The pinned bar is the wrapper's last child.
        return wrapper.getChildAt(wrapper.getChildCount() - 1);
    }

    private static WAdapter adapter(WFragment f) throws Exception {
        Field a = WFragment.class.getDeclaredField("mAdapter");
        a.setAccessible(true);
        return (WAdapter) a.get(f);
    }

    /** What the feed shows once it satisfies ok. */
    private static List<ShowData> shown(final WFragment f, final Predicate<List<ShowData>> ok) throws Exception {
        return await(() -> {
            // The data is copied, so loads that arrive later cannot change the list the caller
            // checks.
            List<ShowData> l = adapter(f) == null ? null : new ArrayList<ShowData>(adapter(f).getAllData());
            // Returning null keeps await polling, and an empty list never counts as loaded.
            return l != null && !l.isEmpty() && ok.test(l) ? l : null;
        });
    }

    /** The text of a view in the cell that shows this whisper. */
    private static String cell(WFragment f, int wid, int view) throws Exception {
        List<ShowData> l = adapter(f).getAllData();
        // The index into the adapter's data doubles as the adapter position for getView.
        int i = l.indexOf(l.stream().filter(d -> d instanceof W && ((W) d).getId() == wid).findFirst().get());
        return text(adapter(f).getView(i, null, grid(f)), view);
    }

    /** Taps a feed item; returns the intent of the screen it opens. */
    private static Intent tap(Activity a, WFragment f, int item, Class<? extends Fragment> opens) throws Exception {
        GridView grid = grid(f);
        // header rows come before the items
        grid.performItemClick(null, item + grid.getAdapter().getCount() - adapter(f).getCount(), 0);
        return opened(a, opens);
    }

    /** The screen the activity opened last, in a new ArbitraryFragmentActivity. */
    private static Intent opened(Activity a, Class<? extends Fragment> opens) {
        // Each call takes the next started intent off the shadow's queue, so a later call sees the
        // screen opened after this one.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(opens.getName(), i.getStringExtra("intent_params_fragment_name"));
        return i;
    }

    private static Bundle args(Intent i) {
        return i.getBundleExtra("intent_params_bundle");
    }

    /** Starts the screen the intent names; returns its fragment. */
    private static Fragment start(Intent i) {
        return Robolectric.buildActivity(ArbitraryFragmentActivity.class, i).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.layout_fragment_container);
    }

    /** Opens the screen with these arguments, then the system rebuilds it (rotation, restore); returns its fragment. */
    private static Fragment restored(Class<? extends Fragment> screen, Bundle args) {
        Intent i = new Intent().putExtra("intent_params_fragment_name", screen.getName()).putExtra("intent_params_bundle", args);
        // recreate() destroys the activity and rebuilds it from saved state, so the fragment has
        // only its arguments and saved state to go on.
        return Robolectric.buildActivity(ArbitraryFragmentActivity.class, i).setup().recreate().get()
                .getSupportFragmentManager().findFragmentById(R.id.layout_fragment_container);
    }

    /** Drags the feed down by half its height. */
    private static void pull(WFragment f) {
        Jobs.pull((View) grid(f).getParent());
    }

    private static void scrollToEnd(WFragment f) {
        // Scrolling to the last grid position brings the load-more footer into view.
        grid(f).smoothScrollToPosition(grid(f).getAdapter().getCount() - 1);
    }

    private static View find(View v, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // The match is a case-insensitive text contains, and the first match is returned.
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<Integer> ids(List<ShowData> l) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ShowData d : l) {
            // Album entries are skipped, so only whisper ids are listed.
            if (d instanceof W) {
                ids.add(((W) d).getId());
            }
        }
        return ids;
    }

    private static boolean before(List<ShowData> l, int a, int b) {
        List<Integer> ids = ids(l);
        // The result is false unless both ids are present, and then a must come first.
        return ids.contains(a) && ids.contains(b) && ids.indexOf(a) < ids.indexOf(b);
    }

    private static ShadowLocationManager location() {
        ShadowLocationManager lm = shadowOf((LocationManager) AppContext.getContext()
                .getSystemService(Context.LOCATION_SERVICE));
        // Location and GPS are switched on at every call, so a test that wants location off must
        // switch it off after calling this.
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** Location on, and the GPS has this fix. */
    private static void gps(double lat, double lng, float accuracy) {
        gps(lat, lng, accuracy, 0);
    }

    /** A device on which no enabled provider is free and coarse. */
    @Implements(LocationManager.class)
    public static class NoFreeCoarseProvider extends ShadowLocationManager {
        @Implementation
        @Override
        protected String getBestProvider(Criteria criteria, boolean enabledOnly) {
            // No provider matches the criteria, so WLocation has no provider to request updates
            // from.
            return null;
        }
    }

    /** Location on, and the GPS has this fix, taken ago ms back. */
    private static void gps(double lat, double lng, float accuracy, long ago) {
        Location l = fix(lat, lng, accuracy);
        // The fix is aged by backdating its time, for example an ago of 600,000 ms puts it ten
        // minutes back.
        l.setTime(System.currentTimeMillis() - ago);
        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // A fix is current by default, and the four-argument gps() backdates it.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    // ---- the server

    /** The city of the place the server holds for this device. */
    private static void awaitServerCity(final String city) throws Exception {
        // The check is polled, because the server receives the place asynchronously after the fix.
        until(() -> city.equals(api("/api/whisper/mycity", "did", me())
                .getJSONObject("data").getString("city_str")));
    }

    /** The albums this device has favoured (those step 3 of posting offers). */
    private static JSONArray favourites() throws Exception {
        return api("/api/topic/getTopicsByDid", "did", me()).getJSONArray("data");
    }

    private static void hearts(int wid, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each heart comes from a new random device id.
            api("/api/whisper/heart", "did", UUID.randomUUID().toString(), "whisper_id", "" + wid);
        }
    }

    /** Posts a whisper as another device; kv: further form fields. Returns its id. */
    private static int post(String content, String... kv) throws Exception {
        return postAs("browse-poster", content, kv).getInt("id");
    }
}
