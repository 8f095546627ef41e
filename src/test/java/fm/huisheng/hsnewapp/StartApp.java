/*
 * Launches the app as the launcher would and dumps what the user would see. It makes sure the
 * server is up, builds the splash and polls until it is finishing, then pops the started
 * activities until the MainActivity intent turns up, and builds the home screen from that intent.
 * A second poll waits until some shown list or grid holds data, so the dump never catches an empty
 * hot tab. Each dump walks the view tree depth-first, printing visible texts, and for adapter
 * views it prints the whispers in their data rather than their rows.
 */
package fm.huisheng.hsnewapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.activity.SplashActivity;
import fm.huisheng.hsnewapp.adapter.AbstractAdapter;
import fm.huisheng.hsnewapp.data.W;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher activity (SplashActivity) against the
 * stand-in server (started when none is running), then the home screen it opens, and prints what
 * that screen shows. Not part of the test suite: run it with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.ensureRunning();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print("SplashActivity", splash);
        Jobs.await(new Callable<Boolean>() {
            public Boolean call() {
                // Null, not false, stands for "not yet" here, as in the other Jobs.await
                // conditions in these tests.
                return splash.isFinishing() ? true : null;
            }
        });
        Intent next;
        // Started intents come back one per call, in the order they were started. Any that are not
        // MainActivity, such as the first-run guide, are only reported and skipped. If
        // MainActivity was never started, the queue runs dry and the null intent ends the run with
        // an exception.
        while (!(next = shadowOf(splash).getNextStartedActivity()).getComponent().getClassName()
                .equals(MainActivity.class.getName())) {
            System.out.println("(opened on top: " + next.getComponent().getShortClassName() + ")");
        }
        // Building from the splash's own intent gives MainActivity whatever extras the splash put
        // into it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the hot tab's first page, once it has come from the server
        Jobs.await(new Callable<Boolean>() {
            public Boolean call() {
                // Searches the whole decor tree, so a shown list on any tab satisfies the wait,
                // not only the hot tab.
                return firstW(main.getWindow().getDecorView()) ? true : null;
            }
        });
        print("MainActivity", main);
    }

    private static boolean firstW(View v) {
        // Returns at the first shown adapter view: true only when its adapter is an
        // AbstractAdapter with at least one item. An adapter view that fails this gives false
        // without its children being searched, and the search goes on with its siblings.
        if (v instanceof AdapterView && v.isShown()) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            return a instanceof AbstractAdapter && ((AbstractAdapter<?>) a).getAllData().size() > 0;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (firstW(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(String name, Activity a) {
        System.out.println("=== " + name + (a.getTitle() != null ? " — " + a.getTitle() : ""));
        print(a.getWindow().getDecorView(), "");
    }

    /** The shown texts, and the whispers of every shown list or grid. */
    private static void print(View v, String indent) {
        // isShown also checks every ancestor, so a hidden container silences its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + "[" + ((TextView) v).getText() + "]");
        } else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() instanceof AbstractAdapter) {
            // The adapter's data is printed instead of its rows, and only W entries appear; the
            // rows themselves are never visited.
            for (Object item : ((AbstractAdapter<?>) ((AdapterView<?>) v).getAdapter()).getAllData()) {
                if (item instanceof W) {
                    W w = (W) item;
                    System.out.println(indent + "- " + w.getContent() + "  (♥" + w.getLikeit() + ", "
                            + w.getCommentCount() + " 回复)");
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The indent grows by two spaces only below views that have an id, so unnamed
                // wrapper layouts do not push the text to the right.
                print(((ViewGroup) v).getChildAt(i), indent + (v.getId() != View.NO_ID ? "  " : ""));
            }
        }
    }
}
