/*
 * Grid adapter for SearchResult items that hands view creation and binding to BgGridRowAdapter's
 * static methods, passing the whole item list and the position so the row code picks its own item.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.huisheng.hsnewapp.adapter.row.BgGridRowAdapter;
import fm.huisheng.hsnewapp.data.SearchResult;

public class BgGridAdapter extends AbstractAdapter<SearchResult> {
    public BgGridAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View row, final Context context, int position) {
        BgGridRowAdapter.bindView(context, row, mObjects, position);
    }

    @Override
    protected View createView(Context context, int position, ViewGroup viewGroup) {
        return BgGridRowAdapter.newView(viewGroup);
    }
}
