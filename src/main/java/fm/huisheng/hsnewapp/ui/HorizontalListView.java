/*
 * Shows adapter items in a row and scrolls it from touch or fling, building only the children that
 * cover the visible width. All placement happens in layoutItems, which starts from mFirstPosition
 * and mFirstLeft. Each pass detaches the current children and files them by position in mActive.
 * It then rebuilds the row through obtainView, which reuses a view from mActive, else asks the
 * adapter with a convert view from mScrap, and re-attaches or adds views in order. Drag and fling
 * change mFirstLeft through scrollItemsBy; a data change, an adapter swap or setSelection causes a
 * new pass.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A list of items side by side that scrolls horizontally (drag and fling). A tap on an item goes
 * to the OnItemClickListener with the adapter position. setSelection scrolls the item to the left
 * edge (as far as the end of the list allows), also before the first layout. The items are laid
 * out again whenever the adapter's data changes; views scrolled out are recycled per view type.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * onChanged makes the next pass rebind every item through getView, while onInvalidated drops
     * all views and returns to the start.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };
    /**
     * When set, the next pass moves every previously shown view to the scrap, so the adapter
     * rebinds it rather than showing stale content.
     */
    private boolean mDataChanged = false;

    /** Adapter position of the first shown item, and its left edge relative to the padding. */
    private int mFirstPosition = 0;
    private int mFirstLeft = 0;

    /**
     * Children detached at the start of a pass, keyed by adapter position; every pass ends with it
     * empty.
     */
    private final SparseArray<View> mActive = new SparseArray<View>();
    /**
     * Recycled views keyed by the adapter's view type, handed to getView as convertView.
     */
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

    private final Scroller mScroller;
    /**
     * The scroller's x at the previous fling step, so each step scrolls only by the difference.
     */
    private int mLastFlingX;
    private final GestureDetector mGesture;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling, and returning true lets the detector see
                // the rest of the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    // Once the row is dragged, parents such as a vertical list may no longer take
                    // over the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is positive when the finger moves left, which moves the items left.
                scrollItemsBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastFlingX = 0;
                // The velocity is negated so that a leftward fling raises the scroller's x like a
                // leftward drag. The bounds are wide enough that layoutItems' clamping, not the
                // scroller, stops the row at its ends.
                mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                post(mFling);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Hits only on x, against the children in their shown order.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        // Child i holds position mFirstPosition + i, because the last pass
                        // attached the children in order from that position.
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private final Runnable mFling = new Runnable() {
        @Override
        public void run() {
            // Reposts itself each frame until the scroller finishes or onDown, reset or
            // setSelection forces it to stop.
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                scrollItemsBy(x - mLastFlingX);
                mLastFlingX = x;
                post(this);
            }
        }
    };

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moves the observer to the new adapter so the old one can no longer trigger layouts here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        reset();
    }

    /**
     * Drops all child and recycled views and scrolls back to position 0; mDataChanged makes the
     * next pass start clean.
     */
    private void reset() {
        mScroller.forceFinished(true);
        mFirstPosition = 0;
        mFirstLeft = 0;
        mActive.clear();
        mScrap.clear();
        removeAllViewsInLayout();
        mFirstShownPosition = 0;
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // A negative position becomes 0, and a position past the end is clamped in layoutItems; a
        // pending fling is stopped so it does not move the row away again.
        mScroller.forceFinished(true);
        mFirstPosition = Math.max(position, 0);
        mFirstLeft = 0;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, and the gesture detector sees every event, so taps on
        // clickable children still scroll and fling the row.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGesture.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Unless the height is exact, it comes from the first shown child or, before any layout,
        // from adapter item 0. Padding is added, and the result is capped by an AT_MOST size.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (getChildCount() > 0) {
                itemHeight = getChildAt(0).getMeasuredHeight();
            } else if (mAdapter != null && mAdapter.getCount() > 0) {
                // The measured view goes straight to the scrap, so the first pass can reuse it as
                // the convert view for position 0.
                View first = obtainView(0);
                itemHeight = first.getMeasuredHeight();
                putScrap(0, first);
            }
            itemHeight += getPaddingTop() + getPaddingBottom();
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(itemHeight, height) : itemHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems();
    }

    /**
     * Dragging by dx pixels shifts the first item's left edge by -dx, and layoutItems then adds or
     * drops items and clamps the ends.
     */
    private void scrollItemsBy(int dx) {
        mFirstLeft -= dx;
        layoutItems();
        invalidate();
    }

    /** Lays out the items from mFirstPosition/mFirstLeft, keeping the row within its ends. */
    private void layoutItems() {
        // A position past the count is clamped back. An empty adapter or a zero inner width leaves
        // no children.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int inner = getWidth() - getPaddingLeft() - getPaddingRight();
        // the views shown now stay ready for their positions, unless the data changed
        ArrayList<View> detached = new ArrayList<View>();
        // Each current child is filed under the position it showed, so an unchanged item gets the
        // same view back without calling getView.
        for (int i = 0; i < getChildCount(); i++) {
            mActive.put(mFirstShownPosition + i, getChildAt(i));
            detached.add(getChildAt(i));
        }
        detachAllViewsFromParent();
        // Here recycleActive runs before the rebuild, so the old views become convert views.
        if (mDataChanged) {
            recycleActive();
            mDataChanged = false;
        }
        ArrayList<View> shown = new ArrayList<View>();
        if (count > 0 && inner > 0) {
            mFirstPosition = Math.min(mFirstPosition, count - 1);
            int pos = mFirstPosition;
            int x = mFirstLeft;
            // Builds items rightwards until the inner width is covered or the items run out.
            while (x < inner && pos < count) {
                View v = obtainView(pos++);
                shown.add(v);
                x += v.getMeasuredWidth();
            }
            // no empty space after the last item unless all items are narrower than the view
            if (x < inner) {
                // Items ran out before the right edge, so the row shifts right to close the gap.
                // With an inner width of 300, items 100 wide, a count of 5 and setSelection(3),
                // positions 3 and 4 reach only 200; mFirstLeft becomes 100, and position 2 is then
                // added on the left, so the row shows 2, 3 and 4 flush with both edges.
                mFirstLeft += inner - x;
            }
            // Fills any gap on the left with earlier items.
            while (mFirstLeft > 0 && mFirstPosition > 0) {
                View v = obtainView(--mFirstPosition);
                shown.add(0, v);
                mFirstLeft -= v.getMeasuredWidth();
            }
            // When every item fits, the row stays flush with the left padding.
            mFirstLeft = Math.min(mFirstLeft, 0);
            // drop the items wholly outside the view
            while (shown.size() > 1 && mFirstLeft + shown.get(0).getMeasuredWidth() <= 0) {
                mFirstLeft += shown.get(0).getMeasuredWidth();
                putScrap(mFirstPosition++, shown.remove(0));
            }
            int right = mFirstLeft;
            for (int i = 0; i < shown.size(); i++) {
                // Items that start at or beyond the right edge go to the scrap.
                if (right >= inner) {
                    putScrap(mFirstPosition + i, shown.remove(i--));
                } else {
                    right += shown.get(i).getMeasuredWidth();
                }
            }
        }
        // Views that were shown before but are not used now become scrap.
        recycleActive();
        int x = getPaddingLeft() + mFirstLeft;
        for (int i = 0; i < shown.size(); i++) {
            View v = shown.get(i);
            // A reused view is attached again; a new one is added, which also requests its layout.
            if (detached.remove(v)) {
                attachViewToParent(v, i, v.getLayoutParams());
            } else {
                addViewInLayout(v, i, v.getLayoutParams(), true);
            }
            v.layout(x, getPaddingTop(), x + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
            x += v.getMeasuredWidth();
        }
        // Detached views that were not re-attached leave the hierarchy; some may still sit in the
        // scrap for reuse.
        for (View v : detached) {
            removeDetachedView(v, false);
        }
        // Becomes the key base for the next pass's mActive and matches the child order used by tap
        // handling.
        mFirstShownPosition = mFirstPosition;
    }

    /** Adapter position of the first child view. */
    private int mFirstShownPosition = 0;

    /** The view for a position: the one already shown for it, else the adapter's; measured. */
    private View obtainView(int position) {
        // A view already shown for this position is taken from mActive and not rebound.
        View v = mActive.get(position);
        if (v != null) {
            mActive.remove(position);
        } else {
            int type = mAdapter.getItemViewType(position);
            ArrayList<View> scrap = mScrap.get(type);
            View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
            v = mAdapter.getView(position, convert, this);
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            // Views without params get the default, wrap_content wide and match_parent tall.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(lp);
        }
        // Width is exact only for a fixed pixel width, otherwise unlimited. Height is exact for a
        // fixed size or for match_parent once the view has a height; before that, as in the first
        // onMeasure, it is unlimited.
        int innerHeight = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
        int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : lp.height == ViewGroup.LayoutParams.MATCH_PARENT && innerHeight > 0
                ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        return v;
    }

    private void putScrap(int position, View v) {
        int type = mAdapter.getItemViewType(position);
        // Negative view types, such as the header/footer and ignore types, are not kept.
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        scrap.add(v);
    }

    private void recycleActive() {
        for (int i = 0; i < mActive.size(); i++) {
            View v = mActive.valueAt(i);
            int position = mActive.keyAt(i);
            // Views for positions beyond the current count are dropped, because their view type
            // can no longer be asked for.
            if (mAdapter != null && position < mAdapter.getCount()) {
                putScrap(position, v);
            }
        }
        mActive.clear();
    }
}
