/*
 * Walks CreateActivity's three steps: text, then background, then place, album and PIN. It checks
 * what reaches the server, and also the screens that feed the steps: the image library
 * SearchActivity, gallery and camera, font download, a reply from a whisper's detail, and posting
 * into an album. Tests fill views and press wc_next through next, which idles 300 ms after each
 * click. They then wait with await for the activity to finish, or for counters fed by local
 * broadcasts: lookups counts parse_address answers and finishes counts post_whisper_finished.
 * Results are read back from the server with latest, firstOfAlbum or commentlist. Gallery answers
 * the content resolver under the media authority with the picked file.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static fm.huisheng.hsnewapp.Jobs.me;
import static fm.huisheng.hsnewapp.Jobs.noFix;
import static fm.huisheng.hsnewapp.Jobs.noLocalReceivers;
import static fm.huisheng.hsnewapp.Jobs.postAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.activity.ArbitraryNoActionBarFragmentActivity;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.data.HSColor;
import fm.huisheng.hsnewapp.data.HSFont;
import fm.huisheng.hsnewapp.data.HSOneFont;
import fm.huisheng.hsnewapp.data.SearchResult;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.event.Event91;
import fm.huisheng.hsnewapp.fragments.PinRegisterFragment;
import fm.huisheng.hsnewapp.fragments.TopicFragment;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.service.DownloadService;
import fm.huisheng.hsnewapp.ui.FontFamilyButton;
import fm.huisheng.hsnewapp.ui.HorizontalListView;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

/** Posting and replying (J15, J22-J25, J27-J30, J54): CreateActivity's three steps against the server. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    /** Each test a fresh app: no fix, and no local receivers of screens earlier tests left open. */
    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
    }

    @Test
    public void j22PostFromTheCreateBarRegisteringFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.w_create_bar).performClick();
        // The create bar starts CreateActivity; it is built here from the recorded intent.
        CreateActivity a = create(shadowOf(main).getNextStartedActivity());
        // next with no text stays on step 1 and asks for content.
        next(a);
        assertEquals("请输入海报内容", ShadowToast.getTextOfLatestToast());
        String content = "J22 毕业了 " + System.nanoTime();
        toStep2(a, content);
        next(a);
        // No PIN is set yet, so step 3 still shows the next label, and the following click opens
        // PIN registration instead of posting.
        assertEquals("下一步", text(a, R.id.wc_next));
        next(a);
        Intent ri = shadowOf(a).getNextStartedActivity();
        assertEquals(PinRegisterFragment.class.getName(), ri.getStringExtra("intent_params_fragment_name"));
        // The registration screen is built from the intent CreateActivity started.
        final Activity r = Robolectric.buildActivity(ArbitraryNoActionBarFragmentActivity.class, ri).setup().get();
        ((EditText) r.findViewById(R.id.wc_nick)).setText("小明");
        ((EditText) r.findViewById(R.id.wc_pin)).setText("1234");
        ((EditText) r.findViewById(R.id.wc_pin_confirm)).setText("1234");
        r.findViewById(R.id.wc_next).performClick();
        // Filled in and sent, the registration closes itself.
        await(() -> r.isFinishing() ? true : null);
        // Robolectric does not pass results between activities, so the registration's result code
        // is handed to CreateActivity here; that starts the post.
        shadowOf(a).receiveResult(ri, shadowOf(r).getResultCode(), null);
        posted(a, "发布成功");
        JSONObject w = latest();
        assertEquals(content, w.getString("content"));
        assertEquals("小明", w.getString("nickname"));
        // With no fix, the post carries the unknown-place label.
        assertEquals("未知地点", w.getString("location_str"));
        // PostSourceTask: the background was uploaded first and the poster names it
        assertTrue(w.getString("source_url").startsWith("http://image-cdn.example/up/"));
    }

    @Test
    public void j22PostEndingWhileTheScreenIsOffStillCloses() throws Exception {
        // registered stores a PIN first, so step 3 posts straight away.
        ActivityController<CreateActivity> c = Robolectric.buildActivity(CreateActivity.class, registered()).setup();
        CreateActivity a = c.get();
        toStep2(a, "J22 熄屏 " + System.nanoTime());
        next(a);
        // The counter is registered before the click, so the finish broadcast cannot be missed.
        int[] ends = finishes();
        // The activity pauses while the upload runs; it must still close after resuming.
        a.findViewById(R.id.wc_next).performClick();
        // the screen turns off while the post uploads
        c.pause();
        await(() -> ends[0] == 1 ? true : null);
        c.resume();
        posted(a, "发布成功");
    }

    @Test
    public void j22BackgroundThatCannotBeCopiedClosesTheScreen() throws Exception {
        // the bundled background cannot be written: a folder stands where its copy goes
        File copy = HSHelper.getTempXSImageFile(RuntimeEnvironment.getApplication());
        // A folder created at the copy's path makes writing the copy fail.
        assertTrue(copy.mkdirs());
        try {
            // The screen finishes during setup and reports the file as not found.
            assertTrue(create(new Intent()).isFinishing());
            assertEquals("文件没有找到", ShadowToast.getTextOfLatestToast());
        } finally {
            // Removes the folder so later tests can write the copy.
            copy.delete();
        }
    }

    @Test
    public void j15ReplyFromTheDetail() throws Exception {
        // The parent is posted by another device, read back as W.
        W parent = HSHelper.convertToW(postAs("other-" + System.nanoTime(), "J15 主帖"));
        ArrayList<W> li = new ArrayList<W>();
        li.add(parent);
        Bundle args = new Bundle();
        args.putSerializable(WDetailFragment.BUNDLE_PARAMS_SERIALIZABLE_WHISPER_LIST, li);
        args.putInt(WDetailFragment.BUNDLE_PARAMS_WHISPER_TYPE, W.WType.WCOMMON.ordinal());
        // The detail screen is hosted with a one-whisper list.
        Activity d = hosting(WDetailFragment.class, args);
        idle(500);
        d.findViewById(R.id.w_reply).performClick();
        Intent ci = shadowOf(d).getNextStartedActivity();
        // The fix is set before CreateActivity is built, so step 1 looks it up at once.
        WLocation.l = fix(39.9834, 116.3160);
        // Registered before create; the two answers come from step 1 and step 3 each looking up
        // the same fix.
        int[] lookups = lookups();
        CreateActivity a = create(ci);
        assertEquals("回复海报", text(a, R.id.wc_title));
        // the place list from the server, "隐藏地点" second; choosing it hides the place
        await(() -> lookups[0] == 2 ? true : null);
        Spinner places = (Spinner) step(a, R.id.wc_step1).getView().findViewById(R.id.wc_locspinner);
        assertEquals("隐藏地点", places.getItemAtPosition(1));
        // Entry 1 hides the place.
        places.setSelection(1);
        type(a, "J15 回复");
        next(a);
        // After one next the button already reads the finish label, and the following click posts
        // the reply.
        assertEquals("完成", text(a, R.id.wc_next));
        next(a);
        posted(a, "回复成功");
        JSONObject reply = api("/api/whisper/commentlist", "did", me(), "page", "1", "whisper_id", "" + parent.getId())
                .getJSONObject("data").getJSONArray("data").getJSONObject(0);
        assertEquals("J15 回复", reply.getString("content"));
        // The hidden place posts latitude 0.
        assertEquals(0.0, reply.getDouble("lat"), 0);
        assertEquals(1, api("/api/whisper/w", "did", me(), "wid", "" + parent.getId()).getJSONObject("data")
                .getInt("comment_count"));
        // the detail counts it and shows it in its reply strip
        shadowOf(d).receiveResult(ci, Activity.RESULT_OK, null);
        // Given RESULT_OK, the detail raises its reply count and reloads the strip.
        assertEquals("1", text(d, R.id.w_replies));
        final HorizontalListView strip = (HorizontalListView) d.findViewById(R.id.sv_replies);
        // The strip fills from the server on the looper, hence the await.
        W shown = await(() -> strip.getAdapter() != null && strip.getAdapter().getCount() > 0
                ? (W) strip.getAdapter().getItem(0) : null);
        assertEquals("J15 回复", shown.getContent());
    }

    @Test
    public void j15ReplyTheServerRefusesKeepsTheScreen() throws Exception {
        String author = "other-" + System.nanoTime();
        W parent = HSHelper.convertToW(postAs(author, "J15 主帖"));
        // Opens the reply form directly: extra fs 1 with the parent as w.
        CreateActivity a = create(new Intent().putExtra("fs", 1).putExtra("w", parent));
        type(a, "J15 回复");
        next(a);
        // meanwhile the author deletes the whisper
        api("/api/whisper/delete", "did", author, "whisper_id", "" + parent.getId());
        // Registered after the author deleted the parent, so only this reply's finish is counted.
        int[] ends = finishes();
        next(a);
        await(() -> ends[0] == 1 ? true : null);
        // The refused post ends, but the screen stays with RESULT_CANCELED and keeps the typed
        // text.
        assertFalse(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("J15 回复", ((EditText) a.findViewById(R.id.wc_inputtext)).getText().toString());
    }

    @Test
    public void j23AutoMatchedBackgrounds() throws Exception {
        CreateActivity a = create(registered());
        toStep2(a, "J23 星空下说晚安");
        // the first match became the background as it came (the server's 320x460)
        assertEquals(460, a.sWBackground.getHeight());
        // Enters auto mode: the title changes and next is hidden.
        a.findViewById(R.id.img_auto).performClick();
        assertEquals("退出自动配图模式", text(a, R.id.wc_title));
        assertEquals(View.GONE, a.findViewById(R.id.wc_next).getVisibility());
        ViewPager pager = (ViewPager) a.findViewById(R.id.imgs_pager);
        // Three matches, one page each.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle(300);
        // instantiateItem returns the fragment already made for page 1.
        final ImageView page = (ImageView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
                .findViewById(R.id.imageview);
        await(() -> page.getVisibility() == View.VISIBLE ? true : null);
        // each match is shown as the poster, with the text drawn over it
        assertEquals(920, ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight());
        page.performClick();
        idle(300);
        // Clicking the page picks it and leaves the mode.
        assertEquals(2, a.isauto);
        assertEquals("创建海报", text(a, R.id.wc_title));
        // back leaves the mode, not the screen
        a.findViewById(R.id.img_auto).performClick();
        // Back on the container with the mode on leaves the mode, not the screen.
        a.findViewById(R.id.wc_back_container).performClick();
        assertEquals("创建海报", text(a, R.id.wc_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.wc_next).getVisibility());
        assertFalse(a.isFinishing());
        // Two clicks reach step 3 and post, since registered set a PIN.
        next(a);
        next(a);
        posted(a, "发布成功");
        assertEquals("http://image-cdn.example/img/g3_2.jpg", latest().getString("source_url"));
    }

    @Test
    public void j23AutoMatchPagesComeBackAfterTheSystemRebuildsTheScreen() throws Exception {
        ActivityController<CreateActivity> c = Robolectric.buildActivity(CreateActivity.class, registered()).setup();
        toStep2(c.get(), "J23 星空下说晚安");
        c.get().findViewById(R.id.img_auto).performClick();
        idle(300);
        // Recreating while the auto pages show must not finish the screen.
        c.recreate();
        idle(300);
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void j24ImageLibraryGivesTheBackground() throws Exception {
        CreateActivity a = create(new Intent());
        toStep2(a, "J24 毕业");
        a.findViewById(R.id.img_net).performClick();
        // img_net starts SearchActivity; it is built from that intent.
        Intent si = shadowOf(a).getNextStartedActivity();
        final SearchActivity s = Robolectric.buildActivity(SearchActivity.class, si).setup().get();
        ViewGroup tags = (ViewGroup) s.findViewById(R.id.ws_taglist);
        // One tag button per GALLERY_TAGLIST entry. The server's tagList, joined with commas and
        // with quotes stripped, must then land in taglist_str: ["a","b"] joins to "a","b" and
        // becomes a,b.
        assertEquals(HSConfig.GALLERY_TAGLIST.length, tags.getChildCount());
        // the server's tag list is kept for the next visit
        assertEquals(api("/api/image/tagList", "did", me()).getJSONArray("data").join(",").replace("\"", ""),
                await(() -> WPrefs.prefs(s).getString("taglist_str", null)));
        Button tag = (Button) ((ViewGroup) tags.getChildAt(0)).getChildAt(0);
        assertEquals("风景", tag.getText());
        tag.performClick();
        LoadMoreGridView more = (LoadMoreGridView) s.findViewById(R.id.ws_gallery_grid);
        final GridView grid = more.getGridView();
        // The first tag's first page holds 20 images.
        await(() -> grid.getAdapter().getCount() == 20 ? true : null);
        // scrolled to its end, the grid asks for the next page
        more.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        more.onScroll(grid, 15, 5, 20);
        await(() -> grid.getAdapter().getCount() == 24 ? true : null);
        // Item 1 is picked; the screen loads it and finishes.
        grid.performItemClick(null, 1, 1);
        await(() -> s.isFinishing() ? true : null);
        // Result code and intent are forwarded by hand, as Robolectric does not deliver them.
        shadowOf(a).receiveResult(si, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The picked image becomes a 640x920 background and records its tag and URL.
        assertEquals("640x920", a.sWBackground.getWidth() + "x" + a.sWBackground.getHeight());
        assertEquals(0, a.isauto);
        assertEquals("风景", a.source_tag);
        assertEquals("http://image-cdn.example/img/g0_2.jpg", a.source_url);
    }

    /** A picture that cannot be fetched is not replaced by the one an earlier pick or photo left behind. */
    @Test
    public void j24FailedDownloadGivesNoOldPicture() throws Exception {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A blue 900x600 picture lies where a pick or photo would leave the file.
        photo(HSHelper.getTempXSImageFile(s), 900, 600, Color.BLUE);
        GridView grid = firstTag(s);
        // the picture's host does not answer
        ((SearchResult) grid.getAdapter().getItem(1)).setUrl("http://image-cdn.example:1/img/g0_2.jpg");
        grid.performItemClick(null, 1, 1);
        // Ends on either outcome; the value is a plain boolean, and false counts as not there.
        await(() -> s.isFinishing() || ShadowToast.showedToast("图片加载失败"));
        // Only the toast may have come: the screen stays open and takes no picture.
        assertFalse(s.isFinishing());
    }

    /** A page's answer ends the loading with its rows: scrolling on while it waits asks for no further page. */
    @Test
    public void j24NextPageIsAskedOnce() throws Exception {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        GridView grid = firstTag(s);
        LoadMoreGridView more = (LoadMoreGridView) s.findViewById(R.id.ws_gallery_grid);
        // The baseline is taken once the earlier requests have been answered.
        ThreadPoolExecutor remote = remoteWorkers();
        long done = remote.getCompletedTaskCount();
        more.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        more.onScroll(grid, 15, 5, 20);
        // page 2 has been answered; the main looper stands still, so its rows are not shown yet
        meanwhile(() -> remote.getCompletedTaskCount() > done);
        // A second scroll to the end while page 2 is still pending.
        more.onScroll(grid, 15, 5, 20);
        await(() -> grid.getAdapter().getCount() == 24 ? true : null);
        // Only one further page was asked for.
        assertEquals(2, s.galleryPage);
    }

    /** The library screen's own camera and gallery buttons give the background too. */
    @Test
    public void j24PhotoOrGalleryFromTheLibraryScreen() throws Exception {
        CreateActivity a = create(new Intent());
        toStep2(a, "J24 拍照");
        // Gallery serves this red 1280x1280 file; the provider is registered under the media
        // authority.
        Gallery.photo = photo(new File(a.getCacheDir(), "p.jpg"), 1280, 1280, Color.RED).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Source button 0 takes a photo and button 1 picks from the gallery.
        for (int button = 0; button < 2; button++) {
            a.findViewById(R.id.img_net).performClick();
            Intent si = shadowOf(a).getNextStartedActivity();
            SearchActivity s = Robolectric.buildActivity(SearchActivity.class, si).setup().get();
            ((ViewGroup) s.findViewById(R.id.ws_sources)).getChildAt(button).performClick();
            // The button starts the camera or the picker, recorded and not run.
            Intent pi = shadowOf(s).getNextStartedActivity();
            if (button == 0) {
                // The camera writes its picture where EXTRA_OUTPUT points.
                photo(new File(((Uri) pi.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 900, 600, Color.BLUE);
            }
            shadowOf(s).receiveResult(pi, Activity.RESULT_OK,
                    button == 0 ? null : new Intent().setData(Uri.parse("content://media/x/1")));
            assertTrue(s.isFinishing());
            shadowOf(a).receiveResult(si, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            // A blue background came from the camera, a red one from the gallery.
            assertBackground(a, button == 0 ? Color.BLUE : Color.RED);
        }
    }

    @Test
    public void j25OwnPhotoFromGalleryOrCamera() throws Exception {
        CreateActivity a = create(new Intent());
        toStep2(a, "J25 毕业");
        Gallery.photo = photo(new File(a.getCacheDir(), "p.jpg"), 1280, 1280, Color.RED).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        a.findViewById(R.id.img_gallery).performClick();
        Intent gi = shadowOf(a).getNextStartedActivity();
        // The gallery button sends ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, gi.getAction());
        shadowOf(a).receiveResult(gi, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/x/1")));
        assertBackground(a, Color.RED);
        a.findViewById(R.id.img_camera).performClick();
        Intent ci = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ci.getAction());
        // A blue photo is written where the capture intent asked for it.
        photo(new File(((Uri) ci.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 900, 600, Color.BLUE);
        shadowOf(a).receiveResult(ci, Activity.RESULT_OK, null);
        assertBackground(a, Color.BLUE);
        assertEquals(0, a.isauto);
        // Own photos set isauto to 0 and leave source_url empty.
        assertEquals("", a.source_url);
    }

    @Test
    public void j27FontDownloadsOnceAndApplies() throws Exception {
        // with external storage mounted the download must land where HSOneFont looks
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CreateActivity a = create(new Intent());
        toStep2(a, "J27 毕业");
        a.findViewById(R.id.menu_item_font_type).performClick();
        ViewGroup row = (ViewGroup) a.findViewById(R.id.wc_font_family_container);
        // One button per font in HSFont.li.
        assertEquals(HSFont.li.size(), row.getChildCount());
        Dialog before = ShadowDialog.getLatestDialog();
        row.getChildAt(0).performClick();
        // Font 0 needs no download: clicking it shows no new dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        FontFamilyButton lemiao = (FontFamilyButton) row.getChildAt(1);
        lemiao.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Font 1 first asks before downloading.
        assertEquals("下载该字体大约需要消耗 3 M 流量，是否继续？", shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the confirmation start DownloadService. reset clears earlier toasts so the
        // count below covers this download only.
        idle(100);
        ShadowToast.reset();
        // Robolectric does not run started services, so the service is built from the recorded
        // intent and started by hand.
        Robolectric.buildService(DownloadService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        await(() -> ShadowToast.showedToast("字体下载成功！") ? true : null);
        // Exactly one toast: the download ran once.
        assertEquals(1, ShadowToast.shownToastCount());
        // With the file present, a second click shows no new dialog. The first drawn line's
        // typeface must then name lemiao.ttf.
        lemiao.performClick();
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        // the text takes the font
        assertEquals("lemiao.ttf", ((ShadowLegacyTypeface) Shadow.extract(drawn(a).get(0).paint.getTypeface()))
                .getFontDescription().getFamilyName());
    }

    @Test
    public void j28StyleAndColour() throws Exception {
        CreateActivity a = create(new Intent());
        toStep2(a, "J28 毕业");
        a.findViewById(R.id.menu_item_font_edit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.wc_font_styles).getVisibility());
        // Picks a colour, asserted below as #ff0066.
        a.findViewById(HSColor.COLORS[8]).performClick();
        // stroke: outline in the colour, then a white fill; fill: the reverse; plain: the colour only
        assertEquals(2, drawn(a).size());
        // Index 1 is the second pass: white fill after the coloured outline.
        assertEquals(Color.WHITE, drawn(a).get(1).paint.getColor());
        a.findViewById(R.id.wc_font_fill).performClick();
        assertEquals(Color.parseColor("#ff0066"), drawn(a).get(1).paint.getColor());
        a.findViewById(R.id.wc_font_simple).performClick();
        // Plain style draws a single filled pass.
        assertEquals(1, drawn(a).size());
        assertEquals(Paint.Style.FILL, drawn(a).get(0).paint.getStyle());
    }

    @Test
    public void j29FavouriteAlbumGoesWithThePost() throws Exception {
        // The device gets an account token before albums are made favourites for it.
        Jobs.signedIn();
        // Albums 1 and 2 become favourites.
        api("/api/topic/addTopicToDid", "did", me(), "topic_id", "1");
        api("/api/topic/addTopicToDid", "did", me(), "topic_id", "2");
        CreateActivity a = create(registered());
        String content = "J29 毕业 " + System.nanoTime();
        toStep2(a, content);
        next(a);
        a.findViewById(R.id.tv_tag).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // the editors' album (小编精选) is left out
        assertEquals(2, d.getListView().getAdapter().getCount());
        assertEquals("毕业季", d.getListView().getAdapter().getItem(1));
        // Item 1 is chosen, and step 3 names it.
        shadowOf(d).clickOnItem(1);
        assertEquals("毕业季", text(a, R.id.tv_tag));
        next(a);
        posted(a, "发布成功");
        // The post reaches album 1 and is its newest whisper.
        assertEquals(content, firstOfAlbum(1));
    }

    @Test
    public void j30PlaceFromTheFixOrTheCachedCity() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location on, a reported fix reaches the screen.
        shadowOf(lm).setLocationEnabled(true);
        CreateActivity a = create(registered());
        toStep2(a, "J30 毕业");
        next(a);
        Spinner places = (Spinner) step(a, R.id.wc_step3).getView().findViewById(R.id.wc_locspinner);
        // Before any fix, entry 0 is the unknown place.
        assertEquals("未知地点", places.getItemAtPosition(0));
        // the OS reports a fix at 五道口
        int[] lookups = lookups();
        shadowOf(lm).simulateLocation(fix(39.9925, 116.3376));
        // Step 1 and step 3 each look up the fix and fill their lists.
        await(() -> lookups[0] == 2 ? true : null);
        assertEquals("五道口", places.getItemAtPosition(0));
        assertEquals("隐藏地点", places.getItemAtPosition(1));
        // Entry 2 comes after the hidden choice. The post carries its place name and the fix's
        // latitude, within 0.001.
        places.setSelection(2);
        idle(300);
        next(a);
        posted(a, "发布成功");
        JSONObject w = latest();
        assertEquals("中关村", w.getString("location_str"));
        assertEquals(39.9925, w.getDouble("lat"), 0.001);
        // without a fix (GPS off) the next post offers the city cached from that answer
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        noLocalReceivers();
        noFix();
        CreateActivity b = create(registered());
        // Entry 0 is the city cached from the earlier answer.
        assertEquals("北京市", ((Spinner) step(b, R.id.wc_step3).getView().findViewById(R.id.wc_locspinner))
                .getItemAtPosition(0));
    }

    @Test
    public void j54Event91AddsThreeFonts() throws Exception {
        // A fresh class load gives 6 fonts without the mark.
        assertEquals(6, freshFontList().size());
        // commit writes at once, so the next load sees the mark and lists 9 fonts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Event91.event91, "1").commit();
        List<HSOneFont> li = freshFontList();
        assertEquals(9, li.size());
        // The three added fonts follow the six, in this order.
        assertEquals("xsh hanyi zhunyuan", li.get(6).getName() + " " + li.get(7).getName() + " " + li.get(8).getName());
    }

    @Test
    public void j54NoMarkFileWhereTheStorageRootCannotBeListed() throws Exception {
        // here no /storage exists, so it cannot be listed
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        assertEquals(6, freshFontList().size());
        // save still marks the event, and the next load lists 9 fonts.
        Event91.save();
        assertEquals(9, freshFontList().size());
    }

    // ---- rules

    @Test
    public void albumCreateButtonFixesTheAlbum() throws Exception {
        Topic topic = new Topic();
        topic.setId(3);
        topic.setName("深夜食堂");
        // The album is not an editors' one, so posting into it is allowed.
        topic.setIseditor(0);
        Bundle args = new Bundle();
        args.putSerializable(TopicFragment.BUNDLE_PARAMS_TOPIC, topic);
        Activity t = hosting(TopicFragment.class, args);
        // The album's create bar starts CreateActivity with the album fixed.
        t.findViewById(R.id.w_cbar).performClick();
        CreateActivity a = create(shadowOf(t).getNextStartedActivity());
        // The PIN is set on the built screen, so step 3 posts.
        WPrefs.pin(a, "1234");
        String content = "专辑 毕业 " + System.nanoTime();
        toStep2(a, content);
        next(a);
        // Step 3 names the album and is not asked to choose.
        assertEquals("深夜食堂", text(a, R.id.tv_tag));
        next(a);
        posted(a, "发布成功");
        // The post is the album's newest whisper.
        assertEquals(content, firstOfAlbum(3));
    }

    @Test
    public void withoutFavouriteAlbumsStep3GivesTheTip() throws Exception {
        CreateActivity a = create(registered());
        toStep2(a, "提示 毕业");
        next(a);
        // With no favourite albums, the tag click only shows a tip.
        a.findViewById(R.id.tv_tag).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("只能将海报添加到已收藏的专辑"));
    }

    // ---- helpers

    /** The gallery app's side: the picked image's file; and the media scan, which knows the file. */
    public static class Gallery extends ContentProvider {
        /**
         * Path of the picture file, shared by query and openFile; a test sets it before
         * registering the provider.
         */
        static String photo;

        /**
         * One row with the path, under whatever column the caller asks for. The projection must
         * name exactly one column, or addRow throws.
         */
        public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(c);
            m.addRow(new Object[] { photo });
            return m;
        }

        /**
         * The media scan's answer: arg is taken as a file path and returned as a file Uri under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }

        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Opens the shared picture file read-only, whatever URI is asked for.
            return ParcelFileDescriptor.open(new File(photo), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Counts ParseAddressTask's answers: steps 1 and 3 each look a fix up, and each answer resets both lists. */
    private static int[] lookups() {
        // A one-slot array, since the receiver cannot assign a local. It is registered on the
        // current manager and dropped with it at the next freshApp.
        final int[] n = { 0 };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                n[0]++;
            }
        }, new IntentFilter("parse_address"));
        return n;
    }

    /** The library shows its first tag's first page. */
    private static GridView firstTag(SearchActivity s) throws Exception {
        ((ViewGroup) ((ViewGroup) s.findViewById(R.id.ws_taglist)).getChildAt(0)).getChildAt(0).performClick();
        // A click on the first tag's button loads page 1; wait for its 20 images.
        GridView grid = ((LoadMoreGridView) s.findViewById(R.id.ws_gallery_grid)).getGridView();
        await(() -> grid.getAdapter().getCount() == 20 ? true : null);
        return grid;
    }

    /** HSRemote's workers, once the requests made so far have been answered. */
    private static ThreadPoolExecutor remoteWorkers() throws Exception {
        // HSRemote's private pool, read by reflection.
        Field f = HSRemote.class.getDeclaredField("mExecutor");
        f.setAccessible(true);
        ThreadPoolExecutor remote = (ThreadPoolExecutor) f.get(HSRemote.remote());
        // Waits, without moving the looper, until no worker is busy.
        meanwhile(() -> remote.getActiveCount() == 0);
        return remote;
    }

    /** Waits until c holds, the main looper standing still. */
    private static void meanwhile(Callable<Boolean> c) throws Exception {
        // Polls every 20 ms of real time and never idles the looper; fails after 60 s.
        for (long end = System.currentTimeMillis() + 60000; !c.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Counts the posts that ended (PostWTask's finish broadcast). */
    private static int[] finishes() {
        // Counter on the current local manager, the same as lookups.
        final int[] n = { 0 };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                n[0]++;
            }
        }, new IntentFilter("post_whisper_finished"));
        return n;
    }

    /** A PIN is set: step 3 posts at once. */
    private static Intent registered() {
        // Any stored PIN serves: step 3 then posts instead of opening registration.
        WPrefs.pin(RuntimeEnvironment.getApplication(), "1234");
        return new Intent();
    }

    private static Activity hosting(Class<?> fragment, Bundle args) {
        // The fragment is named by class name and gets args as its bundle.
        return Robolectric.buildActivity(ArbitraryFragmentActivity.class, new Intent()
                .putExtra("intent_params_fragment_name", fragment.getName())
                .putExtra("intent_params_bundle", args)).setup().get();
    }

    private static CreateActivity create(Intent i) {
        // setup runs create, start and resume.
        return Robolectric.buildActivity(CreateActivity.class, i).setup().get();
    }

    private static Fragment step(CreateActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(CreateActivity a, String s) {
        ((EditText) a.findViewById(R.id.wc_inputtext)).setText(s);
    }

    private static void next(Activity a) {
        a.findViewById(R.id.wc_next).performClick();
        // After each click, 300 ms of looper time lets the step switch run.
        idle(300);
    }

    /** Step 1 filled in; waits on step 2 for auto-matching to end. */
    private static void toStep2(CreateActivity a, String content) throws Exception {
        type(a, content);
        next(a);
        // Auto-matching shows a dialog after step 1; the wait ends once it is hidden. The call
        // fails if no dialog was shown yet.
        await(() -> ShadowDialog.getLatestDialog().isShowing() ? null : true);
        idle(300);
    }

    /** The activity closed after its post, with the toast and RESULT_OK. */
    private static void posted(final CreateActivity a, String toast) throws Exception {
        // Waits for finish, then checks the toast and RESULT_OK.
        await(() -> a.isFinishing() ? true : null);
        assertTrue(ShadowToast.showedToast(toast));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    private static JSONObject latest() throws Exception {
        // My newest whisper on the server, page 1.
        return api("/api/whisper/latest", "did", me(), "page", "1").getJSONObject("data").getJSONArray("data")
                .getJSONObject(0);
    }

    private static String firstOfAlbum(int id) throws Exception {
        // The newest whisper in album id.
        return api("/api/topic/whisperList", "did", me(), "page", "1", "topic_id", "" + id).getJSONObject("data")
                .getJSONArray("data").getJSONObject(0).getString("content");
    }

    private static File photo(File f, int w, int h, int color) throws Exception {
        // A solid colour, saved as JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The photo became the background, scaled and cropped to the poster's size. */
    private static void assertBackground(CreateActivity a, int color) {
        assertEquals("640x920", a.sWBackground.getWidth() + "x" + a.sWBackground.getHeight());
        // The centre pixel of 640x920 is (320, 460). Red and blue may each be off by less than 40
        // after JPEG and scaling.
        int p = a.sWBackground.getPixel(320, 460);
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(color)) < 40
                && Math.abs(Color.blue(p) - Color.blue(color)) < 40);
    }

    /** What the poster view draws: one text call per line and pass. */
    private static List<TextHistoryEvent> drawn(CreateActivity a) {
        // Drawing on a fresh shadow canvas records every text call, which is read back in order.
        Canvas c = new Canvas();
        a.sTextImageView.draw(c);
        ShadowLegacyCanvas sc = (ShadowLegacyCanvas) Shadow.extract(c);
        List<TextHistoryEvent> l = new ArrayList<TextHistoryEvent>();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) {
            l.add(sc.getDrawnTextEvent(i));
        }
        return l;
    }

    /** HSFont's list as its static start builds it now (it runs once per class loader). */
    @SuppressWarnings("unchecked")
    private static List<HSOneFont> freshFontList() throws Exception {
        // HSFont's static block runs once per class loader, so a new loader that defines HSFont
        // itself reruns it.
        final String name = HSFont.class.getName();
        ClassLoader fresh = new ClassLoader(HSFont.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Every other class comes from the parent, so HSOneFont stays the same type and
                // the cast to List<HSOneFont> holds.
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try {
                    // Reads HSFont's class file from the parent and defines a fresh copy of it.
                    byte[] b = bytes(getParent().getResourceAsStream(n.replace('.', '/') + ".class"));
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        // forName with initialize true runs the static block, then the public static li is read.
        return (List<HSOneFont>) Class.forName(name, true, fresh).getField("li").get(null);
    }

    private static Location fix(double lat, double lng) {
        // A fix from the GPS provider with only latitude and longitude set.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // The stream is closed however the read ends.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
