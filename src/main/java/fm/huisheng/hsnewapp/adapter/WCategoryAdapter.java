/*
 * Shows Category items in a list by handing cell creation and binding to the static newView and
 * bindView helpers of WCategoryRowAdapter, which receive the whole item list and the position.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.huisheng.hsnewapp.adapter.row.WCategoryRowAdapter;
import fm.huisheng.hsnewapp.data.Category;

public class WCategoryAdapter extends AbstractAdapter<Category>{
	
	public WCategoryAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindView(View convertView, Context context, int position) {
		WCategoryRowAdapter.bindView(context, convertView, mObjects, position);
	}

	@Override
	protected View createView(Context context, int position, ViewGroup parent) {
		return WCategoryRowAdapter.newView(parent);
	}
}
