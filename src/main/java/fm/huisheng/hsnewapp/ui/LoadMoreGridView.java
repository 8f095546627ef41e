/*
 * Wraps a MyGridView in a PullToRefreshLayout and raises onLoadMore when the user scrolls the grid
 * to its end. The grid's first scroll-listener slot points here, and onScroll checks the position
 * and scroll state. startLoadMore sets a busy flag that blocks further loads until the caller
 * calls onLoadMoreComplete. setOnScrollListener1 on the grid stays free for callers.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import fm.huisheng.hsnewapp.util.MyLog;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/**
 * A MyGridView inside a PullToRefreshLayout that asks its listener for more items when the grid is
 * scrolled to its end (same pattern as LoadMoreSectionGridView). Callers set up the
 * pull-to-refresh themselves; until then the layout is a plain frame. The grid adapters draw
 * their own loading footers, so this view adds none.
 */
public class LoadMoreGridView extends LinearLayout implements AbsListView.OnScrollListener {

    private MyGridView mGridView;
    private PullToRefreshLayout mLayout;
    private OnLoadMoreListener mOnLoadMoreListener;

    // Cleared by onLoadMoreComplete, which callers may run off the UI thread.
    private volatile boolean mIsLoadingMore = false;
    /**
     * Updated by the grid, so onScroll can tell a user's scroll from a layout-time callback.
     */
    private int mCurrentScrollState = SCROLL_STATE_IDLE;

    public LoadMoreGridView(Context context) {
        super(context);
        init();
    }

    public LoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        mGridView = new MyGridView(getContext());
        mLayout = new PullToRefreshLayout(getContext());
        mLayout.addView(mGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the refresh layout fill the remaining height.
        addView(mLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Takes the grid's first listener slot.
        mGridView.setOnScrollListener(this);
    }

    public PullToRefreshLayout getPullToRefreshLayout() {
        return mLayout;
    }

    public MyGridView getGridView() {
        return mGridView;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The flag is set before the listener runs, so a listener that completes at once leaves the
     * grid ready for the next load.
     */
    public void startLoadMore() {
        mIsLoadingMore = true;
        MyLog.d("LoadMoreGridView onLoadMore");
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    /**
     * Must be called after each load, successful or not, or the grid never asks for more.
     */
    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No load is started when everything fits on screen, including an empty grid, where both
        // counts are 0.
        if (mOnLoadMoreListener == null || visibleItemCount == totalItemCount) {
            return;
        }
        // With 20 cells in total, the first visible at 14 and 6 visible, 14 + 6 >= 20 triggers a
        // load; counts include any header cells of the grid.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        // The state check keeps layout-time onScroll calls, which come while idle, from starting a
        // load.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            startLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
