/*
 * Runs the app's start-up jobs through the launcher path, with each test starting from
 * Jobs.freshApp. launch() is the shared engine: it runs the splash to completion and destroys it,
 * then sorts the intents it started into guide and home screen. It builds the home screen and
 * leaves splash, guide and home in fields for the test to inspect. Other helpers open settings
 * from the drawer, poll the hot tab for whispers and count chat tooltips. Channel builds are
 * application subclasses that write HS_CHANNEL into the package meta-data before the application's
 * onCreate runs.
 */
package fm.huisheng.hsnewapp;

import static fm.huisheng.hsnewapp.Jobs.api;
import static fm.huisheng.hsnewapp.Jobs.await;
import static fm.huisheng.hsnewapp.Jobs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.activity.GuideActivity;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.activity.SplashActivity;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.fragments.WHomeNewFragment;
import fm.huisheng.hsnewapp.fragments.WHotFramgent;
import fm.huisheng.hsnewapp.service.DownloadService;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start-up jobs (J2, J52, J55, J56), each from the launcher's splash against the stand-in server.
 * Every test is a fresh install: a new device id, empty prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    private HSApplication app;
    /**
     * The splash from the most recent launch(), kept after it is destroyed so its views can still
     * be checked.
     */
    private SplashActivity splash;
    /** The guide the last launch opened over the home screen, or null. */
    private Intent guide;
    /**
     * The controller of the home screen from the last launch(), so a test can drive its lifecycle,
     * as j55 pauses it.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void fresh() throws Exception {
        Jobs.freshApp();
        app = HSApplication.getInstance();
    }

    @Test
    public void j2OlderBuildUpdatesToTheServersNewestVersion() throws Exception {
        // this build is one version behind the server's newest (stubs/data.json "version")
        int ver = HSApplication.VER;
        String v = HSApplication.V;
        // VER and V are static, so lowering them changes what the whole app reports. V is VER/100
        // with two decimals: for example, VER 125 lowered to 124 gives V "1.24".
        HSApplication.VER = ver - 1;
        HSApplication.V = String.format("%.2f", (ver - 1) / 100f);
        // The finally block puts both statics back; otherwise later tests in the same run would
        // see the older build.
        try {
            MainActivity main = launch();
            // Polls until an alert dialog exists and returns it.
            AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            // the device's account: the server keeps the token the app holds
            JSONObject account = api("/api/user/create", "did", app.getDid()).getJSONObject("data");
            assertEquals(account.getString("token"), app.getToken());
            // The server's newest version is the build's real number, one ahead of the lowered
            // value.
            assertEquals(ver, account.getInt("v"));
            assertEquals("应用更新", shadowOf(dialog).getTitle().toString());
            String msg = shadowOf(dialog).getMessage().toString();
            // The message must name the newest version (the saved V) and the lowered current
            // version, and it must end with the server's change log. The message itself doubles as
            // the failure text.
            assertTrue(msg, msg.contains("新的版本 " + v) && msg.contains("当前版本" + HSApplication.V)
                    && msg.endsWith(account.getString("log")));

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the click's work run before the started service is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(main).getNextStartedService();
            assertEquals(account.getString("url"), download.getStringExtra("url"));
            // Robolectric records started services without running them, so the download service
            // is built and handed the intent by hand, with flags 0 and start id 1.
            Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
            Intent install = await(() -> {
                // peek leaves intents queued; the poll ends at the first started activity whose
                // action is ACTION_VIEW.
                Intent i = shadowOf(app).peekNextStartedActivity();
                return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            });
            // This MIME type marks the file as an Android package to install.
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file is named after the newest version; for example, V "1.25" gives xs_1.25.apk.
            assertTrue(install.getData().getPath().endsWith("/xs_" + v + ".apk"));
            // the saved package is the one the server serves: an archive naming the newest version
            try (ZipFile apk = new ZipFile(install.getData().getPath())) {
                assertNotNull(apk.getEntry("version.txt"));
            }
        } finally {
            HSApplication.VER = ver;
            HSApplication.V = v;
        }
    }

    @Test
    public void j2SameVersionAsksNothing() throws Exception {
        // Built directly, without the splash. The token appearing shows start-up reached the
        // server, and idling lets any dialog it would open come up.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> app.getToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A build whose manifest names a campus channel. */
    public static class CampusBuild extends HSApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate, so the channel is already in the meta-data when the
            // application starts up.
            channel(this, "scuec");
            super.onCreate();
        }
    }

    /** A build for the 360 store. */
    public static class Qihu360Build extends HSApplication {
        @Override
        public void onCreate() {
            channel(this, "qihu360");
            super.onCreate();
        }
    }

    @Test
    @Config(application = CampusBuild.class)
    public void j52CampusChannelBrandsSplashAndSettings() throws Exception {
        MainActivity main = launch();
        // The campus channel changes both the splash title and the settings version row.
        assertEquals("中南民族大学· 校园版", text(splash.findViewById(R.id.xs_splash_title)));
        assertEquals("小声-中南民族大学校园版", text(settings(main).findViewById(R.id.wset_version)));
    }

    @Test
    @Config(application = Qihu360Build.class)
    public void j52StoreBadgeOnFirstRunOnlyAndVersionRowOpensStore() throws Exception {
        MainActivity main = launch();
        // On the first run the splash shows the store badge.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.xs_splash_360).getVisibility());
        View version = settings(main).findViewById(R.id.wset_version);
        version.performClick();
        // Clicking the version row opens the 360 store page through ACTION_VIEW.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("openbox.mobilem.360.cn", store.getData().getHost());

        // the app's next start is no longer its first run
        app.onCreate();
        launch();
        assertEquals(View.GONE, splash.findViewById(R.id.xs_splash_360).getVisibility());
    }

    @Test
    public void j55ScreensAndEventsReachAnalyticsInOrder() throws Exception {
        // Cleared so that only calls made during this test's launch are checked.
        MobclickAgent.CALLS.clear();
        MainActivity main = launch();
        // The first hot whisper; its id must appear in the list-view event.
        W first = hot(main).get(0);
        ((WHomeNewFragment) main.getSupportFragmentManager().findFragmentById(R.id.w_fragment_holder))
                .getViewPager().setCurrentItem(1);
        // Pausing the home screen adds its pageEnd and pause calls to the record.
        home.pause();
        List<String> expected = new ArrayList<String>(Arrays.asList("pageStart:SplashScreen",
                "resume:SplashActivity", "pageEnd:SplashScreen", "pause:SplashActivity", "resume:MainActivity",
                "pageStart:DiscoverScreen", "event:NumStat_WViewInList:" + first.getId(),
                "event:PageView_MainPage:discover", "pageEnd:DiscoverScreen", "pause:MainActivity"));
        // A subsequence check over a copy of the record. Each call equal to the head of expected
        // removes that head, so unrelated calls in between are allowed, but a missing or
        // out-of-order call leaves entries behind. For example, calls [A, x, B] against expected
        // [A, B] remove A and then B, leaving the list empty.
        for (String call : new ArrayList<String>(MobclickAgent.CALLS)) {
            if (!expected.isEmpty() && expected.get(0).equals(call)) {
                expected.remove(0);
            }
        }
        // On failure the message lists every recorded call.
        assertEquals(MobclickAgent.CALLS.toString(), new ArrayList<String>(), expected);
    }

    @Test
    public void j56GuideOncePerVersionChatTooltipOnce() throws Exception {
        MainActivity main = launch();
        assertNotNull(guide);
        // The guide is opened from the intent the splash started, and its start button must finish
        // it.
        Activity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        g.findViewById(R.id.guide_start).performClick();
        assertTrue(g.isFinishing());
        launch();
        // A second launch of the same version no longer opens the guide.
        assertNull(guide);

        // Opens MessageActivity for the first hot whisper twice: the first time shows one tooltip,
        // the second none.
        Intent chat = new Intent(app, MessageActivity.class).putExtra("w", hot(main).get(0));
        assertEquals(1, tooltips(chat));
        assertEquals(0, tooltips(chat));
    }

    /** The launcher icon: the splash, then the home screen it opens (and the guide it opens over it). */
    private MainActivity launch() throws Exception {
        // Runs the splash until it is finishing, then takes it through pause, stop and destroy.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = c.get();
        await(() -> splash.isFinishing() ? true : null);
        c.pause().stop().destroy();
        // Reset first, so a launch that opens no guide leaves null rather than the previous
        // launch's guide.
        guide = null;
        Intent main = null;
        // Drains every intent the splash started, keeping the last guide intent and the last
        // home-screen intent; any others are dropped.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null;) {
            if (i.getComponent().getClassName().equals(GuideActivity.class.getName())) {
                guide = i;
            } else if (i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main = i;
            }
        }
        home = Robolectric.buildActivity(MainActivity.class, main).setup();
        return home.get();
    }

    /** The drawer's settings button. */
    private static View settings(MainActivity main) {
        main.findViewById(R.id.btn_mleft_setting).performClick();
        // Idling runs the work triggered by the click before the holder's fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.w_fragment_holder).getView();
    }

    /** The whispers the home screen's hot tab lists, once it has them. */
    private static List<W> hot(MainActivity main) throws Exception {
        final Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.w_fragment_holder);
        // Polls the home fragment's children for the WHotFramgent that has a view and returns its
        // grid adapter's W items in order, or null while none have arrived.
        return await(() -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof WHotFramgent && f.getView() != null) {
                    List<W> l = new ArrayList<W>();
                    for (ShowData d : ((WAdapter) ((LoadMoreGridView) f.getView().findViewById(R.id.w_gv))
                            .getGridView().getAdapter()).getAllData()) {
                        if (d instanceof W) {
                            l.add((W) d);
                        }
                    }
                    return l.isEmpty() ? null : l;
                }
            }
            return null;
        });
    }

    /** Opens the chat; the number of tooltips it shows after a second. */
    private static int tooltips(Intent chat) {
        Activity a = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        idle(1000);
        // Each tooltip is a child of message_tooltip_firsttime, so an empty container counts as 0.
        return ((ViewGroup) a.findViewById(R.id.message_tooltip_firsttime)).getChildCount();
    }

    private static void channel(Application app, String name) {
        // Writes into the package info that the shadow package manager serves, so the app sees
        // HS_CHANNEL when it reads its meta-data; metaData must already exist, or this throws.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("HS_CHANNEL", name);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
