/*
 * Checks the app's custom widgets outside any app screen. Each test builds them inside one bare
 * FragmentActivity and drives them with direct listener calls, measure and layout, or synthetic
 * touches. It then checks sizes, positions, adapter positions or listener counts. Helpers give a
 * view an exact size, print measured sizes as WxH, wrap strings in a simple adapter and play a
 * vertical drag.
 */
package fm.huisheng.hsnewapp;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import fm.huisheng.hsnewapp.adapter.FragmentStatePagerAdapter;
import fm.huisheng.hsnewapp.ui.FixedLinearLayout;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.ui.MyGridView;
import fm.huisheng.hsnewapp.widget.LoadMoreListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * A plain Application, so HSApplication's start-up never runs and only the widgets are under test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRulesTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity.
     */
    private final ActivityController<FragmentActivity> ctl = Robolectric.buildActivity(FragmentActivity.class).setup();
    private final FragmentActivity act = ctl.get();

    private static void layout(View v, int w, int h) {
        // OR-ing a size with EXACTLY builds an exact MeasureSpec, which holds as long as the size
        // fits below the mode bits.
        v.measure(w | View.MeasureSpec.EXACTLY, h | View.MeasureSpec.EXACTLY);
        v.layout(0, 0, w, h);
    }

    private static String sizes(View... views) {
        StringBuilder b = new StringBuilder();
        for (View v : views) {
            // Builds space-separated WxH strings of the measured sizes, for example "280x400
            // 280x400".
            b.append(b.length() > 0 ? " " : "").append(v.getMeasuredWidth()).append('x').append(v.getMeasuredHeight());
        }
        return b.toString();
    }

    private ArrayAdapter<String> items(String... s) {
        return new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, Arrays.asList(s));
    }

    @Test
    public void loadMoreFiresOnceAtTheEndUntilComplete() {
        final int[] n = new int[2];
        final LoadMoreGridView grid = new LoadMoreGridView(act, null);
        // From its second call on, the grid's listener completes the load inside the callback
        // itself, so the test shows that completing during firing does not block the next load.
        grid.setOnLoadMoreListener(() -> {
            if (++n[0] >= 2) grid.onLoadMoreComplete();  // at once, as SearchActivity may
        });
        LoadMoreListView list = new LoadMoreListView(act, null);
        list.setOnLoadMoreListener(() -> n[1]++);
        for (int round = 1; round <= 2; round++) {
            for (AbsListView.OnScrollListener l : new AbsListView.OnScrollListener[]{grid, list}) {
                // Each round gives each view a fling, one scroll short of the end (rows 0 to 9 of
                // 30), then two scrolls at the end (rows 20 to 29). In round 1 both fire once and
                // the repeat is ignored while loading, giving {1, 1}. In round 2 the grid fires,
                // completes at once and fires again on the repeat, reaching 3, while the list
                // fires once more, reaching 2.
                l.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                l.onScroll(null, 0, 10, 30);
                l.onScroll(null, 20, 10, 30);
                l.onScroll(null, 20, 10, 30);
            }
            assertArrayEquals(new int[]{round == 1 ? 1 : 3, round}, n);
            // Completing both lets them fire again in the next round.
            grid.onLoadMoreComplete();
            list.onLoadMoreComplete();
        }
        list.setAdapter(items("a", "b"));
        // With two items, position 2 is the footer row.
        assertFalse(list.getAdapter().isEnabled(2));   // the footer is no item
    }

    @Test
    public void gridHeaderSpansTheRowAndTakesColumnPositions() {
        MyGridView grid = new MyGridView(act);
        grid.setNumColumns(2);
        View header = new View(act);
        header.setMinimumHeight(150);
        grid.addHeaderView(header);
        grid.setAdapter(items("a", "b", "c"));
        layout(grid, 400, 800);
        // With two columns the header fills positions 0 and 1, the second of which is disabled,
        // and the first item lands at position 2.
        assertFalse(grid.getAdapter().isEnabled(1));
        assertEquals("a", grid.getItemAtPosition(2));
        // The header's view spans the whole 400-px row, and the first item row starts below its
        // 150-px height.
        assertEquals(400, grid.getChildAt(0).getWidth());
        assertTrue(grid.getChildAt(2).getTop() >= 150);
    }

    @Test
    public void fixedLayoutKeepsItsRatioFromEitherSideAndSizesItsChildren() {
        FixedLinearLayout ly = new FixedLinearLayout(act);
        View child = new View(act);
        ly.addView(child, new LinearLayout.LayoutParams(-1, -1));
        // Given only the width 280, the layout takes a height of 400, a 7:10 ratio, and the
        // match_parent child gets the same size.
        ly.measure(280 | View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED);
        assertEquals("280x400 280x400", sizes(ly, child));
        ly.mode = FixedLinearLayout.SQUARE_HEIGHT;
        // In SQUARE_HEIGHT mode the height is given and the width follows, so 400 gives 280 again.
        ly.measure(View.MeasureSpec.UNSPECIFIED, 400 | View.MeasureSpec.EXACTLY);
        assertEquals("280x400 280x400", sizes(ly, child));
    }

    @Test
    public void pagerAdapterSurvivesClearCachedFragments() {
        ViewPager pager = new ViewPager(act);
        // The pager needs an id, since the adapter's fragments are added to that container.
        pager.setId(0x7f7f0001);
        act.setContentView(pager);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(act.getSupportFragmentManager()) {
            public Fragment getItem(int position) {
                return new Fragment();
            }

            public int getCount() {
                return 4;
            }

            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        pager.setAdapter(adapter);
        ShadowLooper.idleMainLooper();
        // Saving state before clearing the cache means the cache is cleared after the instance
        // state was saved.
        ctl.pause().saveInstanceState(new Bundle()).stop();  // as WDetailFragment.onStop
        adapter.clearCachedFragments();
        ctl.restart().resume();
        adapter.notifyDataSetChanged();  // every page destroyed and made again
        // With ViewPager's default offscreen limit of one, only page 3 and its neighbour, page 2,
        // stay added.
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        int added = 0;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            // The fragment list can hold null slots, hence the null check.
            added += f != null && f.isAdded() ? 1 : 0;
        }
        assertEquals(2, added);          // pages 2 and 3
    }

    @Test
    public void pullAtTheTopStartsRefreshButNotOnAHeader() {
        final View[] pulled = new View[1];
        PullToRefreshLayout ptr = new PullToRefreshLayout(act);
        View child = new View(act);
        ptr.addView(child);
        View header = new View(act);
        // The header is full width and 200 px tall; it is marked not pullable below.
        ptr.addView(header, -1, 200);
        act.setContentView(ptr);
        layout(ptr, 400, 800);
        ActionBarPullToRefresh.from(act).allChildrenArePullable().listener(v -> pulled[0] = v)
                .theseChildrenAreCannotPullable(new View[]{header}).setup(ptr);
        drag(ptr, 100, 450);              // starts on the header
        drag(ptr, 300, 200);              // shorter than half the height
        assertNull(pulled[0]);
        // A 450-px pull starting on the child goes past half of 800, so refresh starts and the
        // listener receives the child.
        drag(ptr, 300, 450);
        assertEquals(child, pulled[0]);
        assertTrue(ptr.isRefreshing());
    }

    private static void drag(View v, int y0, int dy) {   // down, moves by 20 px, up
        // Steps 20 px at a time from y0: the first event is DOWN, the rest are MOVE, and the first
        // step past y0+dy becomes UP with y clamped to y0+dy. For example, y0 300 and dy 200 give
        // DOWN at 300, MOVEs from 320 to 500, then UP at 500. x stays at 100.
        for (int y = y0; y <= y0 + dy + 20; y += 20) {
            int action = y == y0 ? MotionEvent.ACTION_DOWN : y > y0 + dy ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, Math.min(y, y0 + dy), 0));
        }
    }
}
