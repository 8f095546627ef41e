/*
 * Binds W items into reply cells that show the time ago and the comment count. Per the global
 * WShowMode mode, a cell shows either a coloured block with text, a thumbnail, or an image with a
 * caption added once loading ends. createView inflates cell_reply_new and caches its views in a
 * Holder in the view tag, which bindView reads back.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshBgColor;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WShowMode;

public class WReplyAdapter extends AbstractAdapter<W> {

	public WReplyAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bindView(View convertView, Context context, int position) {
		// The view must come from createView, since the cast expects its Holder.
		Holder holder = (Holder) convertView.getTag();
		W w = mObjects.get(position);
		// Time and comment count are set in every mode, before the mode switch.
		holder.mReplyTime.setText(w.timeAgo());
		holder.mReplyNumbers.setText(Integer.toString(w.getCommentCount()));
		switch (WShowMode.getShowMode()) {
			case MINIMALIST: // 极简模式
				holder.mReplyContentWrapper.setVisibility(View.VISIBLE);
				// No image is loaded here. The drawable is cleared and a background colour from
				// XshBgColor.getPosColor for the item id shows behind white text.
				holder.mReplyImage.setBackgroundColor(XshBgColor.getPosColor(w.getId()));
				holder.mReplyImage.setImageDrawable(null);
				holder.mReplyContent.setText(w.getDecorateContent());
				holder.mReplyContent.setTextColor(context.getResources().getColor(android.R.color.white));
				break;

			case NORMAL:
				// Only the thumbnail from getThumbUrlNew is shown, loaded with no listener, so the
				// caption wrapper is hidden.
				holder.mReplyContentWrapper.setVisibility(View.GONE);
				ImageAware imageAware = new ImageViewAware(holder.mReplyImage, false);
				ImageMgr.getInstance().getImageLoader().displayImage(w.getThumbUrlNew(), imageAware);
				break;

			case NEATLY:
				holder.mReplyContentWrapper.setVisibility(View.VISIBLE);
				holder.mReplyContent.setTextColor(context.getResources().getColor(android.R.color.white));
				// The caption is blanked so a recycled cell shows no stale text while the new
				// image loads.
				holder.mReplyContent.setText("");

				// An empty URL shows the placeholder and text without loading anything, and cancels a
				// load still pending for the recycled cell. A null URL throws here.
				if (w.getThumbSourceUrl().equals("")) {
					ImageMgr.getInstance().getImageLoader().cancelDisplayTask(holder.mReplyImage);
					holder.mReplyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
					holder.mReplyContent.setText(w.getDecorateContent());
				} else {
					holder.mReplyImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
					// The caption is written only when loading completes or fails, and a failure
					// also puts the empty placeholder in place. A cancelled load leaves the
					// caption blank.
					ImageMgr.getInstance().getImageLoader().displayImage(w.getThumbSourceUrl(), new ImageViewAware(holder.mReplyImage, false), new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							holder.mReplyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
							holder.mReplyContent.setText(w.getDecorateContent());
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
							holder.mReplyContent.setText(w.getDecorateContent());
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}
					});
				}
				break;
		}

		// Centring is applied on every bind, whatever the mode.
		holder.mReplyContent.setGravity(Gravity.CENTER);
	}

	@Override
	protected View createView(Context context, int position, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_reply_new, null);
		Holder holder = new Holder();
		holder.mReplyContent = (TextView) view.findViewById(R.id.r_content);
		holder.mReplyNumbers = (TextView) view.findViewById(R.id.r_nums);
		holder.mReplyTime = (TextView) view.findViewById(R.id.r_time);
		holder.mReplyImage = (ImageView) view.findViewById(R.id.r_image);
		holder.mReplyContentWrapper = (FrameLayout) view.findViewById(R.id.content_wrapper);

		view.setTag(holder);
		return view;
	}

	/**
	 * A non-static inner class holding one cell's views. Its private fields are read directly by
	 * the enclosing adapter.
	 */
	class Holder {
		private TextView mReplyContent;
		private TextView mReplyNumbers;
		private TextView mReplyTime;
		private ImageView mReplyImage;
		private FrameLayout mReplyContentWrapper; // 非配图模式时使用文字包裹层
	}
}
