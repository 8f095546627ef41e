/*
 * A ViewPager that reports when the user reaches its last page. The constructors register one
 * internal page-change listener through the superclass. That listener forwards every callback to
 * the caller's listener and, when the final page is selected, calls onLoadMore, which passes the
 * event on to the registered OnLoadMoreListener.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class LoadMoreViewPager extends ViewPager {

    public LoadMoreViewPager(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Holds the caller's page-change listener here instead of in ViewPager, so the internal
     * listener stays the one that is registered.
     */
    private ViewPager.OnPageChangeListener listener;

    private LoadMoreViewPager.OnLoadMoreListener mOnLoadMoreListener;

    private void init(Context context) {
        // This has to go to super, because this class's override only stores its argument.
        super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int arg0) {
                if (listener != null) {
                    listener.onPageSelected(arg0);
                }

                // Fires only for the last index of an adapter with two or more pages. With 5
                // pages, selecting page 4 calls onLoadMore; a one-page adapter never does.
                if (getAdapter() != null && getAdapter().getCount() > 1
                        && getAdapter().getCount()-1 == arg0) {
                	onLoadMore();
                }
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
                if (listener != null) {
                    listener.onPageScrolled(arg0, arg1, arg2);
                }
            }

            public void onPageScrollStateChanged(int arg0) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(arg0);
                }

            }
        });
    }

    /**
     * Replaces the forwarded listener rather than adding one. Null stops forwarding, but load-more
     * detection keeps working.
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 加载更多
     */
    public void onLoadMore() {
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }
    
    public void onLoadMoreComplete() {
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * 自定义加载更多监听器
     */
    public interface OnLoadMoreListener {
        /**
         * 加载更多
         */
        public void onLoadMore();
    }

}
