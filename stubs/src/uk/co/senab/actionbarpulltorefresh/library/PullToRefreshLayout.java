package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's library.PullToRefreshLayout: a FrameLayout that, once set
 * up through ActionBarPullToRefresh, starts a refresh (and calls the listener with the pulled
 * child) when a pullable child scrolled to its top is dragged down by the options' distance
 * (a fraction of this layout's height). Touches starting on a view named not pullable do not pull.
 * Not set up, it is a plain frame. No header is drawn.
 */
public class PullToRefreshLayout extends FrameLayout {

    private OnRefreshListener mListener;
    private float mScrollDistance;
    private boolean mAllChildrenArePullable;
    private View[] mNotPullable = new View[0];
    private final int mTouchSlop;

    private boolean mRefreshing;
    private View mPulledView;
    private boolean mBeingPulled;
    private float mInitialX;
    private float mInitialY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(OnRefreshListener listener, Options options, boolean allChildrenArePullable, View[] notPullable) {
        mListener = listener;
        mScrollDistance = options.refreshScrollDistance;
        mAllChildrenArePullable = allChildrenArePullable;
        mNotPullable = notPullable;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onPull(ev);
        return mPulledView != null || super.onTouchEvent(ev);
    }

    /** Follows one gesture; true while it is a pull (this layout then takes the touches). */
    private boolean onPull(MotionEvent ev) {
        if (mListener == null || !mAllChildrenArePullable || mRefreshing) {
            mPulledView = null;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPulledView = pullableChildAt(ev.getX(), ev.getY());
                mBeingPulled = false;
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulledView == null) {
                    break;
                }
                float dy = ev.getY() - mInitialY;
                if (!mBeingPulled && dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX)) {
                    mBeingPulled = true;
                }
                if (mBeingPulled && dy >= getHeight() * mScrollDistance) {
                    View pulled = mPulledView;
                    mPulledView = null;
                    mBeingPulled = false;
                    mRefreshing = true;
                    mListener.onRefreshStarted(pulled);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulledView = null;
                mBeingPulled = false;
                break;
        }
        return mBeingPulled;
    }

    private View pullableChildAt(float x, float y) {
        int[] me = new int[2];
        getLocationInWindow(me);
        for (View v : mNotPullable) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float wx = me[0] + x;
            float wy = me[1] + y;
            if (v.isShown() && wx >= at[0] && wx < at[0] + v.getWidth() && wy >= at[1] && wy < at[1] + v.getHeight()) {
                return null;
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return isScrolledToTop(child) ? child : null;
            }
        }
        return null;
    }

    private static boolean isScrolledToTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !view.canScrollVertically(-1);
    }
}
