/*
 * Base list adapter that keeps its items in mObjects and leaves row views to subclasses: getView
 * calls createView only when no recycled view is given, then always calls bindView. The bulk
 * update methods replace, prepend or append items, dropping incoming items that are equal to ones
 * already held, and each change calls notifyDataSetChanged. It also stores a loading status value
 * for a footer view.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import fm.huisheng.hsnewapp.ui.LoadingFooterView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAdapter<T> extends BaseAdapter implements ListAdapter {

    /**
     * getAllData returns this same list, so a change made through it skips notifyDataSetChanged.
     */
    protected List<T> mObjects = new ArrayList<T>();

    protected Context mContext;

    /**
     * Starts as LoadingFooterView.LOADING; here it is only stored and returned.
     */
    protected int mLoadingStatus = LoadingFooterView.LOADING;

    public AbstractAdapter(Context context) {
        this.mContext = context;
    }

    abstract protected void bindView(View row, Context context, int idx);

    abstract protected View createView(Context context, int idx, ViewGroup parent);

    /**
     * Null input leaves the data unchanged and sends no notification. The items come from a
     * shallow copy of the list, so the caller's list itself is not kept.
     */
    public void refreshNewItemsData(ArrayList<T> objects) {
        if (objects != null) {
            ArrayList<T> tempObjects = (ArrayList<T>) objects.clone();
            mObjects.clear();
            mObjects.addAll(tempObjects);
            notifyDataSetChanged();
        }
    }

    public void insertItemsData(ArrayList<T> objects) {
        if (objects != null) {
            ArrayList<T> tempObjects = (ArrayList<T>) objects.clone();
            // For each item already held, one equal item (by equals) is removed from the incoming
            // copy. Duplicates within the incoming list are kept.
            for (T t : mObjects) {
                if (tempObjects.contains(t)) {
                    tempObjects.remove(t);
                }
            }
            // Example: held [A, B] and incoming [B, C] give [C, A, B], with new items kept in
            // their incoming order at the front.
            mObjects.addAll(0, tempObjects);
            notifyDataSetChanged();
        }
    }

    public void appendItemsData(ArrayList<T> objects) {
        if (objects != null) {
            ArrayList<T> tempObjects = (ArrayList<T>) objects.clone();
            for (T t : mObjects) {
                if (tempObjects.contains(t)) {
                    tempObjects.remove(t);
                }
            }
            // Example: held [A, B] and incoming [B, C] give [A, B, C].
            mObjects.addAll(tempObjects);
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike the bulk methods, these single-item adds skip the duplicate check and only reject
     * null.
     */
    public void insertItem(T object) {
        if (object != null) {
            mObjects.add(0, object);
            notifyDataSetChanged();
        }
    }

    public void appendItem(T object) {
        if (object != null) {
            mObjects.add(object);
            notifyDataSetChanged();
        }
    }

    public List<T> getAllData() {
        return mObjects;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position; isEnabled is not
        // overridden here.
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        return position >= 0 && position < getCount() ? mObjects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The ID is simply the position, so an item's ID changes when items are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cv = convertView;
        // Recycled views are passed to bindView without createView, so bindView must reset every
        // field it uses.
        if (convertView == null) {
            cv = createView(mContext, position, parent);
        }
        bindView(cv, mContext, position);
        return cv;
    }

    public void removeItemAt(int idx) {
        // List.remove(int) throws IndexOutOfBoundsException when idx is outside 0..size-1.
        mObjects.remove(idx);
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return mObjects.isEmpty();
    }

    public int getmLoadingStatus() {
        return mLoadingStatus;
    }

    public void setmLoadingStatus(int mLoadingStatus) {
        this.mLoadingStatus = mLoadingStatus;
    }
}
