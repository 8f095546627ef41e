/*
 * Runs end-to-end Robolectric tests of the whisper detail screen, WDetailFragment. Each test
 * starts a fresh app and creates whispers directly on the server with postAs, using a generated
 * JPEG as the poster. It then opens a feed, waits for its grid to list the whisper, taps that cell
 * and builds the activity the tap started. Results are read from views, dialogs, toasts, started
 * intents, and the server's state through whisper() and records(). Jobs.await polls until a
 * supplier returns non-null and hands back that value, and idle drains time so asynchronous loads
 * and requests can finish.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.http;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.postAs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WPagerAdapter;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.MinePostFragment;
import fm.huisheng.hsnewapp.fragments.TopicFragment;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.fragments.WFragment;
import fm.huisheng.hsnewapp.fragments.WFullCellFragment;
import fm.huisheng.hsnewapp.fragments.WRecentNewFragment;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.widget.WFullCell;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J11-J14, J16-J21: a whisper opened from a feed (WDetailFragment in ArbitraryFragmentActivity, as
 * a tap on a feed cell opens it), its controls, and what they show, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

    /**
     * The poster is static, so it is built once and reused by every test. Saved and shared files
     * are compared byte for byte against it.
     */
    private static byte[] poster;

    /** Each test a fresh app; other devices post through the server directly. */
    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
        if (poster == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 32 by 46 RGB image encoded as JPEG serves as each whisper's poster.
            ImageIO.write(new BufferedImage(32, 46, BufferedImage.TYPE_INT_RGB), "jpg", out);
            poster = out.toByteArray();
        }
    }

    @Test
    public void j11PagesThroughTheFeedAndItsNextPage() throws Exception {
        // Twenty-one whispers are one more than the feed's first page, so paging is exercised.
        int[] ids = new int[21];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = post(me(), "J11 第" + i + "张", -1, -1).getInt("id");
        }
        // newest first: the feed's first page holds ids[20]..ids[1], the second page ids[0]
        final WDetailFragment d = open(MinePostFragment.class, ids[2]);
        final View v = d.getView();
        final ViewPager pager = (ViewPager) v.findViewById(R.id.w_gallery);
        assertEquals(20, pager.getAdapter().getCount());
        assertEquals(18, pager.getCurrentItem());
        View hint = v.findViewById(R.id.help_double_hit_2_heart);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());

        // With no second tap, the first tap shows both bars and the second hides them again.
        tap(pager, 0);
        assertTrue(v.findViewById(R.id.w_top).isShown() && v.findViewById(R.id.w_actions).isShown());
        tap(pager, 0);
        assertFalse(v.findViewById(R.id.w_top).isShown());

        // the feed moves on: its second page now starts with ids[2] and ids[1], which the pager holds already
        post(me(), "J11 新一张", -1, -1);
        post(me(), "J11 新两张", -1, -1);
        // Reaching the last loaded page (index 19) is what the await expects to bring in the next
        // page.
        pager.setCurrentItem(19);
        assertEquals(ids[1], d.getW().getId());
        await(() -> pager.getAdapter().getCount() == 21);
        pager.setCurrentItem(20);
        // the page and the bars show the same whisper
        Field shown = WFullCellFragment.class.getDeclaredField("w");
        shown.setAccessible(true);
        // instantiateItem hands back the page fragment for index 20, whose whisper must be ids[0].
        assertEquals(ids[0], ((W) shown.get(pager.getAdapter().instantiateItem(pager, 20))).getId());
        assertEquals(ids[0], d.getW().getId());
        awaitToast("最后一页");
        // the bars' delete (J20) acts on that page's whisper
        v.findViewById(R.id.w_flag).performClick();
        // Confirming the dialog deletes the whisper. Only the page's own whisper, ids[0], may
        // disappear from the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> whisper(ids[0]) == null);
        assertEquals(ids[2], whisper(ids[2]).getInt("id"));

        // With no back stack, back finishes the whole activity.
        v.findViewById(R.id.w_back).performClick();
        assertTrue(d.getActivity().isFinishing());
        // the double-tap hint shows on the first visit only
        assertEquals(View.GONE, open(MinePostFragment.class, ids[20]).getView()
                .findViewById(R.id.help_double_hit_2_heart).getVisibility());
    }

    @Test
    public void j11DestroyedPagesLetTheirPicturesGo() throws Exception {
        // The adapter is built directly on a bare activity so that only the page and its image
        // loading are involved.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        W w = new W();
        // A random file name keeps the image out of caches left by other tests, so a real load
        // happens.
        w.setUrl("http://image-cdn.example/img/" + UUID.randomUUID() + ".jpg");
        ViewPager pager = new ViewPager(a);
        WPagerAdapter adapter = new WPagerAdapter(a, Arrays.asList(w), 0, 1, null);
        WFullCell cell = (WFullCell) adapter.instantiateItem(pager, 0);
        Drawable loading = cell.getFullImage().getDrawable();
        // The await yields the bitmap only once the loading drawable has been replaced. The weak
        // reference then observes whether anything still holds it.
        WeakReference<Bitmap> picture = new WeakReference<Bitmap>(await(() -> cell.getFullImage().getDrawable()
                != loading ? ((BitmapDrawable) cell.getFullImage().getDrawable()).getBitmap() : null));
        // After destroyItem, up to 10 GC rounds run; if the page or loader still held the bitmap,
        // the reference would survive.
        adapter.destroyItem(pager, 0, cell);
        for (int i = 0; i < 10 && picture.get() != null; i++) {
            System.gc();
        }
        assertNull(picture.get());
    }

    @Test
    public void j11PagesAndPagingOutliveTheScreenBeingMadeAgain() throws Exception {
        // Browse type 2 makes pages render the whisper's text, which findViewsWithText then
        // locates.
        WPrefs.setBrowseType(2);  // 极速: the page writes the whisper's text on a colour
        // 21 posts plus the one opened make 22, so the feed has a second page.
        for (int i = 0; i <= 20; i++) {
            post(me(), "J11 转屏 " + i, -1, -1);
        }
        FragmentActivity a = open(MinePostFragment.class, post(me(), "J11 转屏 21", -1, -1).getInt("id"))
                .getActivity();
        // the screen turns, or the app comes back after the system ended it
        Bundle state = new Bundle();
        // Saving state through instrumentation and rebuilding from the same intent with
        // setup(state) recreates the screen as the system would.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnSaveInstanceState(a, state);
        final ViewPager pager = (ViewPager) top(Robolectric.buildActivity(ArbitraryFragmentActivity.class,
                a.getIntent()).setup(state).get()).getView().findViewById(R.id.w_gallery);
        ArrayList<View> shown = new ArrayList<View>();
        // Exactly one view in the restored pager shows the opened whisper's text.
        pager.findViewsWithText(shown, "J11 转屏 21", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // the feed's next page still comes at the end
        pager.setCurrentItem(19);
        // After recreation, reaching index 19 must still append the second page, reaching 22.
        await(() -> pager.getAdapter().getCount() == 22);
    }

    @Test
    public void j12RepliesOpenAndAReplyOpensItsParent() throws Exception {
        int parent = post(other(), "J12 原帖", -1, -1).getInt("id");
        // The parent id is sent as comment_to_id, making this whisper a reply.
        int reply = post(me(), "J12 我的回复", parent, -1).getInt("id");
        // my posts list my reply, whose page shows its parent's thumbnail
        WDetailFragment d = open(MinePostFragment.class, reply);
        FragmentActivity a = d.getActivity();
        final View thumb = ((ViewPager) d.getView().findViewById(R.id.w_gallery)).getChildAt(0)
                .findViewById(R.id.parent);
        // The parent thumbnail only appears once the page has the parent's details, so the test
        // waits for it.
        await(() -> thumb.getVisibility() == View.VISIBLE);
        thumb.performClick();
        // The parent's detail replaces the reply inside the same activity, so top(a) returns it.
        final WDetailFragment p = top(a);
        assertEquals(parent, p.getW().getId());
        // the parent's reply strip lists the reply from the server
        final AdapterView<?> strip = (AdapterView<?>) p.getView().findViewById(R.id.sv_replies);
        // The reply strip is filled from the server asynchronously; it must become visible with
        // exactly one entry.
        await(() -> strip.getVisibility() == View.VISIBLE && strip.getAdapter().getCount() == 1);
        assertEquals(reply, ((W) strip.getAdapter().getItem(0)).getId());
        strip.performItemClick(null, 0, 0);
        final WDetailFragment r = top(a);
        assertEquals(reply, r.getW().getId());
        // the reply has no replies of its own: the empty view shows
        await(() -> r.getView().findViewById(R.id.ww_empty_view).getVisibility() == View.VISIBLE);
        // back pops to the parent
        r.getView().findViewById(R.id.w_back).performClick();
        // Idling lets the back-stack pop finish before the top fragment is read.
        idle(100);
        assertEquals(parent, top(a).getW().getId());
        // Back returns to the previous detail rather than finishing, because the activity has a
        // back stack.
        assertFalse(a.isFinishing());
    }

    @Test
    public void j13AlbumChipOpensTheAlbumNewestFirst() throws Exception {
        // The last argument attaches the whisper to topic 3, whose name the chip must show.
        int id = post(other(), "J13 专辑里的海报", -1, 3).getInt("id");
        WDetailFragment d = open(WRecentNewFragment.class, id);
        final LinearLayout chips = (LinearLayout) d.getView().findViewById(R.id.ly_topics);
        await(() -> chips.getChildCount() == 1);
        TextView chip = (TextView) chips.getChildAt(0);
        assertEquals("深夜食堂", chip.getText().toString());
        chip.performClick();
        // The chip starts ArbitraryFragmentActivity with TopicFragment and a bundle that carries
        // the topic and the page to show.
        Intent album = shadowOf(d.getActivity()).getNextStartedActivity();
        assertEquals(TopicFragment.class.getName(), album.getStringExtra("intent_params_fragment_name"));
        Bundle args = album.getBundleExtra("intent_params_bundle");
        assertEquals(3, ((Topic) args.getSerializable("bundle_params_topic")).getId());
        // The album opens on page index 1, which this test treats as the newest-first view.
        assertEquals(1, args.getInt("bundle_params_show_which_page"));
    }

    @Test
    public void j14HeartByDoubleTapThenButtonCountsOnce() throws Exception {
        int id = post(other(), "J14 爱心", -1, -1).getInt("id");
        WDetailFragment d = open(WRecentNewFragment.class, id);
        final TextView hearts = (TextView) d.getView().findViewById(R.id.w_hearts);
        ViewPager pager = (ViewPager) d.getView().findViewById(R.id.w_gallery);
        // Two taps 100 ms apart form a double tap, which hearts the whisper.
        tap(pager, 100);
        await(() -> "1".equals(hearts.getText().toString()));
        assertEquals(View.VISIBLE, d.getView().findViewById(R.id.w_heart_flash).getVisibility());
        // already hearted here: the button sends nothing more
        d.getView().findViewById(R.id.w_heart).performClick();
        idle(500);
        assertEquals("1", hearts.getText().toString());
        // opened again, the heart goes out and the server refuses it
        open(WRecentNewFragment.class, id).getView().findViewById(R.id.w_heart).performClick();
        awaitToast("你已经赠送过爱心了");
        assertEquals(1, whisper(id).getInt("likeit"));
    }

    @Test
    public void j16ShareSheetSharesTextLinkAndPosterAndCountsIt() throws Exception {
        // Sharing needs a signed-in user.
        Jobs.signedIn();
        JSONObject w = post(other(), "J16 分享", -1, -1);
        WDetailFragment d = open(WRecentNewFragment.class, w.getInt("id"));
        // The sheet lists every share platform followed by the download and more-sharing entries.
        List<String> items = sheet(d);
        assertEquals("SinaWeibo", items.get(0));
        assertEquals("下载", items.get(items.size() - 2));
        assertEquals("更多分享", items.get(items.size() - 1));
        // The share link is built from the whisper's mid and must appear in the shared text and
        // URL.
        String link = "http://share.example/secret/view/" + w.getString("mid") + "?rc=share";
        // Clearing SHARED makes index 0 this test's first share.
        Platform.SHARED.clear();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Platform.ShareParams weibo = Platform.SHARED.get(0);
        assertEquals("#小声#J16 分享 " + link + "@example_app @example", weibo.text);
        assertEquals(link, weibo.url);

        // Choosing an item dismissed the sheet, so it is opened again for the second platform.
        sheet(d);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("Wechat"));
        Platform.ShareParams wechat = Platform.SHARED.get(1);
        assertEquals("Wechat", wechat.platform);
        assertEquals("J16 分享 " + link, wechat.text);
        // The second platform gets a poster file written to disk, not just text.
        assertTrue(new File(wechat.imagePath).length() > 0);
        final String wid = w.getString("id");
        // The server counts shares per whisper id; after two shares it must reach 2.
        await(() -> records().getJSONObject("shares").getInt(wid) == 2);
    }

    @Test
    public void j17DownloadSavesThePosterToThePictures() throws Exception {
        // a phone's storage has a camera folder
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        JSONObject w = post(other(), "J17 下载", -1, -1);
        WDetailFragment d = open(WRecentNewFragment.class, w.getInt("id"));
        // Both download and more sharing copy the poster from the loader's disk cache, so the test
        // waits until it is cached.
        posterLoaded(w);
        List<String> items = sheet(d);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("下载"));
        String saved = awaitToast(null);
        assertTrue(saved, saved.startsWith("海报已保存至 ") && saved.endsWith("00_XiaoSheng_Photos文件夹"));
        // The toast has a 7-character prefix and a 3-character suffix around the folder path;
        // stripping them leaves the directory to inspect.
        File dir = new File(saved.substring(7, saved.length() - 3));
        File[] files = dir.listFiles();
        // The folder must hold exactly one file, a byte-for-byte copy of the poster.
        assertEquals(1, files.length);
        assertArrayEquals(poster, Files.readAllBytes(files[0].toPath()));
        // After saving, the media scanner is asked to index the new file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }

    @Test
    public void j18MoreSharingHandsThePosterToAnyApp() throws Exception {
        JSONObject w = post(other(), "J18 更多分享", -1, -1);
        WDetailFragment d = open(WRecentNewFragment.class, w.getInt("id"));
        posterLoaded(w);
        List<String> items = sheet(d);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("更多分享"));
        // More sharing starts a chooser asynchronously, so the test polls until an activity has
        // been started.
        Intent chooser = await(() -> shadowOf(d.getActivity()).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到..", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("J18 更多分享 http://share.example/secret/view/" + w.getString("mid") + "?rc=share",
                send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must point at a file that holds the exact poster bytes.
        assertArrayEquals(poster, Files.readAllBytes(new File(image.getPath()).toPath()));
    }

    @Test
    public void j19ReportSomeoneElsesWhisper() throws Exception {
        JSONObject w = post(other(), "J19 举报", -1, -1);
        WDetailFragment d = open(WRecentNewFragment.class, w.getInt("id"));
        ImageButton flag = (ImageButton) d.getView().findViewById(R.id.w_flag);
        // For someone else's whisper, the flag button shows the report icon.
        assertEquals(R.drawable.xs_flag_icon, shadowOf(flag.getDrawable()).getCreatedFromResId());
        flag.performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("举报这张海报, 请说明举报的原因", shadowOf(reasons).getTitle().toString());
        // Reason index 1 is chosen. The server then records the reporter's device, the word
        // whisper, the id, the reason and the poster URL.
        shadowOf(reasons).clickOnItem(1);
        awaitToast("您已经成功举报了这条内容，我们将尽快进行审核。");
        String report = me() + " whisper " + w.getInt("id") + " 色情 " + w.getString("whisper_url");
        JSONArray reports = records().getJSONArray("reports");
        boolean kept = false;
        // Other reports may already exist, so the whole list is searched for this one.
        for (int i = 0; i < reports.length(); i++) {
            kept |= report.equals(reports.getString(i));
        }
        assertTrue(reports.toString(), kept);
    }

    @Test
    public void j20DeleteMyOwnWhisper() throws Exception {
        int older = post(me(), "J20 留下", -1, -1).getInt("id");
        int mine = post(me(), "J20 删除", -1, -1).getInt("id");
        final WDetailFragment d = open(MinePostFragment.class, mine);
        ImageButton flag = (ImageButton) d.getView().findViewById(R.id.w_flag);
        // For one's own whisper, the same button shows the delete icon instead.
        assertEquals(R.drawable.xs_icon_delete, shadowOf(flag.getDrawable()).getCreatedFromResId());
        flag.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除这张海报", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("删除成功..");
        ViewPager pager = (ViewPager) d.getView().findViewById(R.id.w_gallery);
        // The deleted page leaves the pager, and the older whisper becomes current without closing
        // the screen.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(older, d.getW().getId());
        assertFalse(d.getActivity().isFinishing());
        assertNull(whisper(mine));
        String feeds = list("https://whisperapp.example/api/whisper/latestEx") + list("https://whisper-app.example/api/user/whisperlist");
        // The trailing comma keeps an id from matching a longer one, such as 12 inside 123.
        assertTrue(feeds.contains("\"id\":" + older + ",") && !feeds.contains("\"id\":" + mine + ","));
    }

    @Test
    public void j21MessageTheAuthorButNotMyself() throws Exception {
        int mine = post(me(), "J21 我的", -1, -1).getInt("id");
        JSONObject w = post(other(), "J21 别人的", -1, -1);
        WDetailFragment d = open(WRecentNewFragment.class, w.getInt("id"));
        d.getView().findViewById(R.id.w_message).performClick();
        // The quota toast comes first, then the chat screen opens.
        awaitToast("今日剩余的私信发送配额数为20个");
        Intent chat = await(() -> shadowOf(d.getActivity()).getNextStartedActivity());
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(w.getInt("id"), ((W) chat.getSerializableExtra("w")).getId());
        // The started intent is built into a real MessageActivity, whose title must show the
        // author's nickname.
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        assertEquals(w.getString("nickname"), ((TextView) m.findViewById(R.id.wm_title)).getText().toString());

        WDetailFragment own = open(WRecentNewFragment.class, mine);
        own.getView().findViewById(R.id.w_message).performClick();
        // Messaging oneself shows its toast right away, and even after idling no chat is started.
        assertEquals("无法给自己发送私信", ShadowToast.getTextOfLatestToast());
        idle(500);
        assertNull(shadowOf(own.getActivity()).getNextStartedActivity());
    }

    /** J21 rests on the server's quota: once it is used up, its error shows and no chat opens. */
    @Test
    public void usedUpQuotaShowsTheServersError() throws Exception {
        int id = post(other(), "配额", -1, -1).getInt("id");
        // Twenty sends use up the daily quota of 20 shown in j21, so the next attempt must fail.
        for (int i = 0; i < 20; i++) {
            api("/api/message/send", "did", me(), "user_did", other(), "whisper_id", "" + id, "message", "hi");
        }
        WDetailFragment d = open(WRecentNewFragment.class, id);
        d.getView().findViewById(R.id.w_message).performClick();
        awaitToast("今日的私信配额已经用完了");
        idle(500);
        assertNull(shadowOf(d.getActivity()).getNextStartedActivity());
    }

    /** J20 rests on this: deleting the last whisper of the pager closes the screen. */
    @Test
    public void deletingTheOnlyWhisperClosesTheScreen() throws Exception {
        // With only one whisper in the feed, deleting it leaves the pager empty.
        WDetailFragment d = open(MinePostFragment.class, post(me(), "唯一", -1, -1).getInt("id"));
        d.getView().findViewById(R.id.w_flag).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("删除成功..");
        assertTrue(d.getActivity().isFinishing());
    }

    // ---- helpers

    private static String other() {
        // The other device's id is derived from me(), so it is distinct from it yet stable within
        // a run.
        return "j6-" + me();
    }

    /** The feed in its own screen until it lists the whisper, then a tap on that whisper's cell. */
    private static WDetailFragment open(Class<? extends WFragment> feed, final int wid) throws Exception {
        // The feed opens in its own ArbitraryFragmentActivity, selected by fragment class name.
        ArbitraryFragmentActivity list = start(new Intent().putExtra("intent_params_fragment_name", feed.getName()));
        Fragment f = list.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_container);
        final AdapterView<?> grid = ((LoadMoreGridView) f.getView().findViewById(R.id.w_gv)).getGridView();
        // The await returns the grid position once the adapter lists the whisper; null keeps it
        // waiting while pages load.
        int position = await(() -> {
            List<ShowData> all = ((WAdapter) grid.getAdapter()).getAllData();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) instanceof W && ((W) all.get(i)).getId() == wid) {
                    return i;
                }
            }
            return null;
        });
        // The click only records a started intent on the list activity; start builds that activity
        // to get the detail fragment.
        grid.performItemClick(null, position, 0);
        WDetailFragment d = top(start(shadowOf(list).getNextStartedActivity()));
        assertEquals(wid, d.getW().getId());
        return d;
    }

    /**
     * Waits, as a user sees the poster before acting on it, until the page has loaded it: 下载 and 更多分享 copy
     * it from the image loader's disk cache (asked while it still loads, the loader drops the second request).
     */
    private static void posterLoaded(JSONObject w) throws Exception {
        // findInCache returns a file only once the image is on disk, and null before that.
        await(() -> DiskCacheUtils.findInCache(w.getString("whisper_url"), HSApplication.getInstance().imageLoader
                .getDiskCache()));
    }

    private static ArbitraryFragmentActivity start(Intent intent) {
        // setClass points the intent at ArbitraryFragmentActivity, even for intents captured from
        // started activities.
        intent.setClass(RuntimeEnvironment.getApplication(), ArbitraryFragmentActivity.class);
        return Robolectric.buildActivity(ArbitraryFragmentActivity.class, intent).setup().get();
    }

    private static WDetailFragment top(FragmentActivity a) {
        return (WDetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_container);
    }

    /** Opens the share sheet; returns its entries. */
    private static List<String> sheet(WDetailFragment d) {
        d.getView().findViewById(R.id.shout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The items are copied as plain strings so tests can find entries by label with indexOf.
        List<String> items = new java.util.ArrayList<String>();
        for (CharSequence s : shadowOf((AlertDialog) sheet).getItems()) {
            items.add(s.toString());
        }
        // The sheet must hold every platform plus the two extra entries.
        assertEquals(OnekeyShare.PLATFORMS.length + 2, items.size());
        return items;
    }

    /** A touch on the page: a tap, or with a second one that many ms later, a double tap. */
    private static void tap(ViewPager pager, long doubleAfter) {
        View page = pager.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // With doubleAfter 100, the downs land at t and t+100 and the ups at t+10 and t+110, all
        // sharing down time t.
        for (long at : doubleAfter > 0 ? new long[] { t, t + doubleAfter } : new long[] { t }) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, at + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        if (doubleAfter == 0) {
            // a single tap counts once no second one can follow, then the bars slide
            idle(700);
        }
    }

    /** Waits for this toast, or with null for any; returns its text. */
    private static String awaitToast(final String text) throws Exception {
        return await(() -> {
            String t = ShadowToast.getTextOfLatestToast();
            // Returning null keeps await polling until a matching toast shows.
            return t != null && (text == null || text.equals(t)) ? t : null;
        });
    }

    /** Posts straight to the server as that device; returns the new whisper. */
    private static JSONObject post(String did, String content, int parent, int topic) throws Exception {
        // -1 is passed where the whisper has no parent or topic.
        return postAs(poster, did, content, "comment_to_id", "" + parent, "topic_id", "" + topic);
    }

    /** The whisper as the server now has it, or null when it is gone. */
    private static JSONObject whisper(int id) throws Exception {
        // optJSONObject gives null when the server returns no data object, which is how a deleted
        // whisper shows.
        return api("/api/whisper/w", "wid", "" + id).optJSONObject("data");
    }

    private static String list(String url) throws Exception {
        // The feed is asked for page 1 as this device, in a form-encoded body.
        return http(url, "application/x-www-form-urlencoded", ("did=" + me() + "&page=1").getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject records() throws Exception {
        // The records endpoint returns JSON with the server's share counts and reports.
        return new JSONObject(http("/standin/records", null, null));
    }
}
