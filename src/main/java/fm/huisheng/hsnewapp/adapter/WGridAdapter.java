/*
 * Shows W items as WCell views with one cached loading footer. getView either returns the footer
 * or reuses or inflates a cell through createView. bindView then passes the item and its position
 * to the cell's setW.
 */
package fm.huisheng.hsnewapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.ui.LoadingFooterView;
import fm.huisheng.hsnewapp.ui.WCell;

public class WGridAdapter extends AbstractAdapter<W> {

	public WGridAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindView(View convertView, Context context, int position) {
		Holder holder = (Holder) convertView.getTag();
		holder.cell.setW(mObjects.get(position), position);

	}

	private int getDisplayWidth(Activity mActivity) {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	// 加载更多body
	private LoadingFooterView footerView;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		// The footer is tied to the last index of mObjects, so that index is served by the footer
		// instead of a cell. With footerViewEnable false, every position gets a cell.
		if (footerViewEnable && position == (mObjects.size() - 1)) {
			if (footerView == null) {
				footerView = new LoadingFooterView(parent.getContext());
				// Built once and cached, as wide as the display in pixels. mContext must be an
				// Activity for this cast.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(getDisplayWidth((Activity) mContext),
						AbsListView.LayoutParams.WRAP_CONTENT);
				footerView.setLayoutParams(layoutParams);

				footerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

			}

			// The status is always set to NOMORE here, whatever the actual loading state is.
			footerView.setStatus(LoadingFooterView.NOMORE);
			view = footerView;
		} else {
			// All others
			if (convertView == null) {
				view = createView(mContext, position, parent);
			} else {
				view = convertView;
			}
			bindView(view, mContext, position);
		}

		return view;
	}

	@Override
	protected View createView(Context context, int position, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_test, null);
		Holder holder = new Holder();
		// The WCell is looked up once and kept in the Holder tag that bindView casts back.
		holder.cell = (WCell) view.findViewById(R.id.image);
		
		view.setTag(holder);
		return view;
	}

	static public class Holder {
		private WCell cell;
	}
	
	private boolean footerViewEnable = true;
}
