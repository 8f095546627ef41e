/*
 * A vertical LinearLayout holding a StickyGridHeadersGridView inside a PullToRefreshLayout, which
 * fires a load-more callback when the user scrolls to the end of the grid. It registers itself as
 * the grid's scroll listener and forwards every event to an optional outside listener.
 * mIsLoadingMore blocks further requests until the caller reports completion through
 * onLoadMoreComplete. The rotating progress view from the inflated footer is shown while loading
 * and hidden otherwise.
 */
package fm.huisheng.hsnewapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.widget.MyRotateAnimationView;
import fm.huisheng.hsnewapp.widget.stickygridheaders.StickyGridHeadersGridView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class LoadMoreSectionGridView extends LinearLayout implements
                                                             AbsListView.OnScrollListener {

  private static final String TAG = "LoadMoreGridView";

  private StickyGridHeadersGridView mGridView;

  private LayoutInflater mInflater;

  private AbsListView.OnScrollListener mOnScrollListener;
  private OnLoadMoreListener mOnLoadMoreListener;
  private PullToRefreshLayout mLayout;

  private MyRotateAnimationView mProgressBarLoadMore;
  private RelativeLayout mFooterView;

  /**
   * Set by startLoadMore and cleared only by onLoadMoreComplete, so a caller that never reports
   * completion stops all further loads.
   */
  private boolean mIsLoadingMore = false;

  public LoadMoreSectionGridView(Context context) {
    super(context);
    init(context);
  }

  public LoadMoreSectionGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  @SuppressLint("NewApi")
  public LoadMoreSectionGridView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    this.setOrientation(VERTICAL);

    // 上下结构的布局
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1.0f);
    mGridView = new StickyGridHeadersGridView(getContext());
    mGridView.setVerticalSpacing(getResources()
        .getDimensionPixelSize(R.dimen.w_gv_offset_negative));
    mGridView.setHorizontalSpacing(getResources()
        .getDimensionPixelSize(R.dimen.w_gv_offset_negative));

    mLayout = new PullToRefreshLayout(getContext());

    mLayout.addView(mGridView);
    mLayout.setLayoutParams(llp);

    mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so its layout params are set explicitly below.
    mFooterView = (RelativeLayout) mInflater.inflate(R.layout.load_more_footer,null);
    mProgressBarLoadMore = (MyRotateAnimationView) mFooterView.findViewById(R.id.load_more_progressBar);

    llp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    mFooterView.setLayoutParams(llp);

    this.addView(mLayout);
    // The grid's own listener is always this view; setOnScrollListener here only stores a listener
    // to forward to, and does not replace this one.
    mGridView.setOnScrollListener(this);
  }

  public PullToRefreshLayout getPullToRefreshLayout() {
    return mLayout;
  }

  public StickyGridHeadersGridView getGridView() {
    return mGridView;
  }

  /**
   * Can be called directly to force a load regardless of scroll position: it shows the progress
   * view, sets the guard, and then notifies the listener.
   */
  public void startLoadMore(){
    mProgressBarLoadMore.setVisibility(View.VISIBLE);
    mIsLoadingMore=true;
    onLoadMore();
  }

  public void setAdapter(ListAdapter adapter) {
    mGridView.setAdapter(adapter);
  }

  public void setOnScrollListener(AbsListView.OnScrollListener l) {
    mOnScrollListener = l;
  }

  public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
    mOnLoadMoreListener = onLoadMoreListener;
  }

  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {

    // The outside listener sees every scroll event, whether or not a load is triggered.
    if (mOnScrollListener != null) {
      mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
          totalItemCount);
    }

    if (mOnLoadMoreListener != null) {
      // When every item fits on screen, including an empty grid where 0 equals 0, no load starts
      // and the progress view is hidden.
      if (visibleItemCount == totalItemCount) {
        mProgressBarLoadMore.setVisibility(View.GONE);
        return;
      }

      // The last visible item has reached the end; for example, first 10 + visible 6 >= total 16.
      boolean loadMore =
          firstVisibleItem + visibleItemCount >= totalItemCount;

      // Only a scroll in progress can trigger a load. The state starts at 0, which is
      // SCROLL_STATE_IDLE, so onScroll calls made during layout never start one.
      if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
        startLoadMore();
      }
    }
  }

  /**
   * Written only by onScrollStateChanged and read by onScroll.
   */
  private int mCurrentScrollState;

  public void onScrollStateChanged(AbsListView view, int scrollState) {

    mCurrentScrollState = scrollState;

    if (mOnScrollListener != null) {
      mOnScrollListener.onScrollStateChanged(view, scrollState);
    }
  }

  public void onLoadMore() {
    Log.d(TAG, "onLoadMore");
    if (mOnLoadMoreListener != null) {
      mOnLoadMoreListener.onLoadMore();
    }
  }

  /**
   * The caller must call this once data has arrived or failed, so that the next scroll to the end
   * can load again.
   */
  public void onLoadMoreComplete() {
    mIsLoadingMore = false;
    mProgressBarLoadMore.setVisibility(View.GONE);
  }

  public interface OnLoadMoreListener {

    public void onLoadMore();
  }

}
