/*
 * The list listens to its own scroll events. When a scroll that the list reports while not idle
 * brings the footer into view and no load is running, it shows the footer spinner, sets the
 * loading flag and calls the listener. The caller ends the cycle with onLoadMoreComplete, which
 * clears the flag and hides the spinner on the main thread. Until that call, further scrolls at
 * the end start nothing.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.util.MyLog;

/**
 * A ListView that asks its listener for more items when it is scrolled to its end (same pattern
 * as ui.LoadMoreSectionGridView). Its footer, a spinner shown while loading, is not a selectable
 * item; it has no header of its own, so list positions are adapter positions plus the caller's
 * headers.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private OnLoadMoreListener mOnLoadMoreListener;
    private View mProgressBarLoadMore;

    // Cleared by onLoadMoreComplete, which callers may run off the UI thread.
    private volatile boolean mIsLoadingMore = false;
    /**
     * This starts idle, so onScroll calls made during layout before any scroll starts cannot
     * trigger a load.
     */
    private int mCurrentScrollState = SCROLL_STATE_IDLE;

    private final Runnable mHideProgress = new Runnable() {
        @Override
        public void run() {
            // Visibility may only change on the UI thread, and onLoadMoreComplete posts this
            // runnable there when it is called from another thread.
            mProgressBarLoadMore.setVisibility(View.GONE);
        }
    };

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        mProgressBarLoadMore = footer.findViewById(R.id.load_more_progressBar);
        mProgressBarLoadMore.setVisibility(View.GONE);
        // The footer is passed as not selectable, so it gives no item clicks and list positions of
        // real items are unaffected by it.
        addFooterView(footer, null, false);
        // The list must receive its own scroll events. A caller that later sets another scroll
        // listener on it would stop load-more from triggering.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    private void startLoadMore() {
        mProgressBarLoadMore.setVisibility(View.VISIBLE);
        // The flag is set before the listener runs, so a listener that calls onLoadMoreComplete
        // synchronously does clear it and does not leave it stuck at true.
        mIsLoadingMore = true;
        MyLog.d("LoadMoreListView onLoadMore");
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
        // On the main thread the spinner hides at once. From any other thread the hide is posted
        // to the view's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mHideProgress.run();
        } else {
            post(mHideProgress);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The state is kept so onScroll can tell a touch scroll or a fling from the calls the list
        // makes while idle or laying out.
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnLoadMoreListener == null) {
            return;
        }
        // Every row, footer included, is on screen, for example 5 items plus the footer with all 6
        // visible. Nothing lies beyond the end, so the spinner is hidden and no load starts.
        if (visibleItemCount == totalItemCount) {
            mProgressBarLoadMore.setVisibility(View.GONE);
            return;
        }
        // The counts include the footer, for example first 14 plus 6 visible is at least the 20
        // total, so the last row, the footer, is on screen.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            startLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
