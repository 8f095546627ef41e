/*
 * Shows topics as square cells in a grid with sticky section headers, where the list's final entry
 * stands for a loading footer rather than a real topic. getView builds or reuses a cell through
 * createView, then bindView fills it according to the global WShowMode display mode. Each item's
 * header ID groups it under a header and picks which content it shows: 0 selects the "latest"
 * fields and other values select the "hot" fields. An item whose header ID is -1 gets the loading
 * footer in place of a header.
 */
package fm.huisheng.hsnewapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshBgColor;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.WShowMode;
import fm.huisheng.hsnewapp.ui.LoadingFooterView;
import fm.huisheng.hsnewapp.ui.SquareImageView;
import fm.huisheng.hsnewapp.ui.SquareTextView;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

public class DiscoverAdapter extends AbstractAdapter<Topic> implements StickyGridHeadersSimpleAdapter {
	/**
	 * Not read anywhere in this class.
	 */
	private boolean footerViewEnable = true;
	/**
	 * Replaced with a new LoadingFooterView each time getHeaderView reaches the footer case.
	 */
	private LoadingFooterView footerView;

	public DiscoverAdapter(Context context) {
		super(context);

	}

	/**
	 * Items with equal IDs share one sticky header; -1 is kept for the loading footer.
	 */
	@Override
	public long getHeaderId(int position) {
		return getItem(position).getHeaderID();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Positions past the last index get null, so a header request beyond the data cannot
		// throw.
		View view = null;
		// 给头布局赋值
		if(position>getCount()-1){
			return view;
		}
		final Topic item = getItem(position);
		// A null item or header ID -1 falls through to the footer branch. A new view is inflated
		// on every call because convertView is never reused.
		if(item != null && item.getHeaderID() != -1){
			view = LayoutInflater.from(getContext()).inflate(R.layout.header_discover, parent, false);
			HeaderViewHolder holder = new HeaderViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.text);
			if (item != null) {
				// Only a header whose name equals this literal gets the favourite icon; any other
				// name gets the topic icon.
				if ("我的收藏".equals(item.getHeaderName())) {
					holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dis_favor, 0, 0, 0);
				} else {
					holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dis_topic, 0, 0, 0);
				}
				holder.textView.setText(item.getHeaderName() == null ? "" : item.getHeaderName());
			}
		}else{
			// The footer is sized to the full display width, and mContext must be an Activity or
			// the cast throws ClassCastException.
			footerView = new LoadingFooterView(parent.getContext());
			AbsListView.LayoutParams pl = new AbsListView.LayoutParams(getDisplayWidth((Activity)mContext), ViewGroup.LayoutParams.WRAP_CONTENT);
			footerView.setLayoutParams(pl);
			// The empty listener makes the footer clickable, so it takes the tap but does nothing
			// with it.
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			if (footerView != null) {
				footerView.setStatus(getmLoadingStatus());
			}
			view = footerView;
		}
		return view;
	}

	/**
	 * Returns the default display's full width in pixels through the deprecated Display.getWidth,
	 * not the width of the grid itself.
	 */
	private int getDisplayWidth(Activity activity) {  
		
        Display display = activity.getWindowManager().getDefaultDisplay();  
        return display.getWidth();  
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The last position never reuses convertView, so its cell is inflated again on every bind.
		if (convertView == null || position == getCount() - 1) {
			view = createView(mContext, position, parent);
		} else {
			view = convertView;
		}
		bindView(view, mContext, position);
		return view;
	}

	protected void bindView(View view, Context context, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Also true for any position past the end. The mObjects.get below still needs a real item
		// at this index.
		if (position >= getCount() - 1) {
			// 最后一条为空的话，隐藏
			holder.lyAll.setVisibility(View.GONE);
		} else {
			holder.lyAll.setVisibility(View.VISIBLE);
		}
		Topic topic = mObjects.get(position);
		holder.textView.setText(topic.getName());
		// Every mode sets wText's gravity and the wrapper background afterwards, so a recycled
		// cell never keeps another mode's values for these.
		switch (WShowMode.getShowMode()) {
		case MINIMALIST:
			// 极简模式显示
			holder.imageView.setBackgroundColor(XshBgColor.getPosColor(topic.getId()));
			holder.imageView.setImageDrawable(null);
			if(topic.getHeaderID()==0){
				holder.wText.setText(topic.getLatest_content());
			}else{
				holder.wText.setText(topic.getHot_content());
			}
			holder.wText.setTextColor(Color.WHITE);
			holder.wText.setBackgroundColor(context.getResources().getColor(R.color.cover_whisper));
			break;
		case NORMAL:
			// Header ID 0 switches to the latest whisper's image. Only the image changes here, and
			// wText is not touched.
			String whisperUrl = topic.getHot_whisper_url();
			if(topic.getHeaderID()==0){
				whisperUrl = topic.getLatest_whisper_url();
			}
			// Requests a 280×280 thumbnail of the chosen URL.
			ImageMgr.getInstance().getImageLoader().displayImage(HSHelper.getThumb(whisperUrl, 280, 280), holder.imageView);
			break;
		case NEATLY:
			// Clears text left by a recycled cell. The text is only shown once loading finishes or
			// fails, so it never sits over the wrong image.
			holder.wText.setText("");
			String wUrl = topic.getHot_source_url();
			final String wContent;
			if(topic.getHeaderID()==0){
				wUrl = topic.getLatest_source_url();
				wContent = topic.getLatest_content();
			}else{
				wContent = topic.getHot_content();
			}
			// A null or empty URL skips loading: the placeholder and the text show at once, and a
			// load still pending for the recycled cell is cancelled.
			if(wUrl==null||wUrl.equals("")){
				ImageMgr.getInstance().getImageLoader().cancelDisplayTask(holder.imageView);
				holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_square_holder));
				holder.wText.setText(wContent);
			}else{
				// Shows the loader's "on loading" drawable right away, until the listener below
				// reacts.
				holder.imageView.setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
				ImageMgr.getInstance().getImageLoader()
				.displayImage(HSHelper.getThumb(wUrl, 280, 280), holder.imageView, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						// A failed load falls back to the same placeholder used for a missing URL,
						// and the text is still shown.
						holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_square_holder));
						holder.wText.setText(wContent);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						holder.wText.setText(wContent);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
				});
			}
			holder.wText.setBackgroundColor(context.getResources().getColor(R.color.cover_whisper));
			holder.wText.setTextColor(Color.WHITE);
			break;
		}
		holder.wText.setGravity(Gravity.CENTER);
		// Deprecated setBackgroundDrawable keeps working on older API levels.
		holder.wrapper.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_discover_cell));
	}

	/**
	 * Made once per cell in createView and stored as the view's tag, so bindView avoids repeated
	 * findViewById calls.
	 */
	protected class ViewHolder {
		public SquareImageView imageView;//使用正方形的ImageView
		public LinearLayout lyAll;
		public SquareTextView wText;
		public TextView textView;
		public FrameLayout wrapper;
	}

	protected View createView(Context context, int position, ViewGroup parent) {
		// A null parent means the layout_* attributes on the XML root are ignored.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_discover, null);
		
		ViewHolder holder = new ViewHolder();
		holder.imageView = (SquareImageView) view.findViewById(R.id.image);
		holder.wText = (SquareTextView) view.findViewById(R.id.w_text);
		holder.textView = (TextView) view.findViewById(R.id.text);
		holder.wrapper = (FrameLayout) view.findViewById(R.id.content_wrapper);
		holder.lyAll = (LinearLayout) view.findViewById(R.id.ly_all);
		
		// Both square views are set up with the same argument before first use.
		holder.imageView.init(2);
		holder.wText.init(2);
		
		view.setTag(holder);

		return view;
	}

	protected class HeaderViewHolder {
		public TextView textView;
	}
}
