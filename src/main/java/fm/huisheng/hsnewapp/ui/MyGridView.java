/*
 * Adds full-row header views and two independent scroll listeners to GridView. setAdapter wraps
 * the caller's adapter in HeaderAdapter once any header has been added. HeaderAdapter puts
 * numColumns cells in front of the items for each header: the header, wrapped in FullWidthCell, in
 * the row's first cell, and invisible Filler cells after it. FullWidthCell measures the header
 * across the grid's inner width, and Filler copies its height. A single internal scroll listener
 * forwards each event to both caller slots.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header rows. Each header spans the whole row and takes numColumns adapter
 * positions (the header in the first cell, empty fillers of the same height in the others), so
 * item positions are shifted by numColumns per header; header cells are not clickable items.
 * Headers are added before setAdapter. It also feeds a second scroll listener
 * (setOnScrollListener1) alongside the one set with setOnScrollListener.
 */
public class MyGridView extends GridView {

    private final ArrayList<View> mHeaders = new ArrayList<View>();
    /**
     * The column count used for the header cells; only positive values replace it, so auto-fit
     * keeps the previous value, which starts at 1.
     */
    private int mColumns = 1;
    private OnScrollListener mOnScrollListener;
    /**
     * Second slot, filled by setOnScrollListener1 and called after the first.
     */
    private OnScrollListener mOnScrollListener1;

    public MyGridView(Context context) {
        super(context);
        init();
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Installed once on the superclass; the overridden setOnScrollListener only fills a slot
        // and never replaces this dispatcher.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
                if (mOnScrollListener1 != null) {
                    mOnScrollListener1.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (mOnScrollListener1 != null) {
                    mOnScrollListener1.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void setOnScrollListener1(OnScrollListener l) {
        mOnScrollListener1 = l;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        if (numColumns > 0) {
            mColumns = numColumns;
        }
    }

    public void addHeaderView(View v) {
        mHeaders.add(v);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping is decided here, so headers added later are counted by an adapter wrapped
        // earlier but not by an adapter that was never wrapped.
        super.setAdapter(mHeaders.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    /** Wraps the caller's adapter: numColumns cells per header, then the adapter's items. */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwards the wrapped adapter's changes, so the grid refreshes as if this adapter had
            // changed.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            return mHeaders.size() * mColumns;
        }

        @Override
        public int getCount() {
            // With 3 columns and 2 headers there are 6 header cells, so adapter item 0 is at grid
            // position 6.
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // Header cells report id -1.
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes the grid ask isEnabled for each position, which keeps header cells from
            // being clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // No extra type is needed, because header cells use the header/footer type, which the
            // grid does not recycle.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled.
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return mAdapter.getView(position - headerCells(), convertView, parent);
            }
            // Header index is position / mColumns. With 3 columns, position 3 is header 1's cell,
            // and positions 4 and 5 are its fillers.
            View header = mHeaders.get(position / mColumns);
            if (position % mColumns == 0) {
                return headerCell(header);
            }
            return new Filler(getContext(), header);
        }

        private View headerCell(View header) {
            // A view can have only one parent, so a header already wrapped keeps its existing
            // cell.
            if (header.getParent() instanceof FullWidthCell) {
                return (View) header.getParent();
            }
            FullWidthCell cell = new FullWidthCell(getContext());
            cell.addView(header);
            return cell;
        }
    }

    /** Holds a header and measures it across the grid's full inner width. */
    private class FullWidthCell extends FrameLayout {
        FullWidthCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the column width the grid offers and measures at the grid's inner width, so
            // the header is as wide as the whole row.
            int width = MyGridView.this.getMeasuredWidth() - MyGridView.this.getPaddingLeft()
                    - MyGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell beside a header, as tall as the header so the next row starts below it. */
    private static class Filler extends View {
        private final View mHeader;

        Filler(Context context, View header) {
            super(context);
            mHeader = header;
            // Invisible, so it takes up space without drawing.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the height of the header's wrapping cell, or 0 before the header has one.
            View cell = (View) mHeader.getParent();
            int height = cell != null ? cell.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
