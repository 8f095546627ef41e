/*
 * Lists message threads, one row per conversation, each with nickname, last message, time ago, a
 * thumbnail and an unread badge. createView inflates the row, creates its BadgeView once and
 * caches everything in a Holder tag. bindView fills these from the MessageEntity at that position.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.MessageEntity;
import fm.huisheng.hsnewapp.util.DisplayUtil;
import fm.huisheng.hsnewapp.widget.BadgeView;

public class MessageListAdapter extends AbstractAdapter<MessageEntity> {
	public MessageListAdapter(Context context) {
		super(context);
	}

	static public class Holder {
		TextView tvUser;
		TextView tvText;
		TextView tvTs;
		TextView tvUnread;
		ImageView iv;
		FrameLayout wrapper;
		/**
		 * Attached to the image wrapper when the row is built, then only updated afterwards.
		 */
		BadgeView bv;
	}

	protected void bindView(View view, Context context, int position) {
		Holder holder = (Holder)view.getTag();
		MessageEntity message = mObjects.get( position );
		holder.tvUser.setText( message.getNickname() );
		holder.tvText.setText( message.getMessage() );
		holder.tvTs.setText( message.timeAgo() );
		// 44dp is converted to pixels for this screen, so the requested image matches the
		// thumbnail's on-screen size.
		int imgSize = (int) DisplayUtil.convertDpToPixel(44.0f, context);
		HSApplication.getInstance().imageLoader.displayImage( message.getWhisperUrl(imgSize,imgSize) , holder.iv );
		// The count is always set as text, but the badge is only shown when the count is above
		// zero. Zero or a negative value hides it.
		holder.bv.setText( ""+message.getUnreadMessageCount() );

		if(message.getUnreadMessageCount()>0){
			holder.bv.show();
		}else{
			holder.bv.hide();
		}

	}

	protected View createView(Context context, int position, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.row_message, null);

		Holder holder = new Holder();
		holder.tvUser = (TextView)view.findViewById(R.id.wic_user);
		holder.tvText = (TextView)view.findViewById(R.id.wic_text);
		holder.tvTs = (TextView)view.findViewById(R.id.wic_time);
		holder.tvUnread = (TextView)view.findViewById(R.id.wic_unread);
		holder.iv = (ImageView)view.findViewById(R.id.wic_image);
		holder.wrapper = (FrameLayout)view.findViewById(R.id.wic_image_wrapper);
		// Built once per row, so binding a recycled row reuses the same badge and never adds
		// another.
		holder.bv = new BadgeView(parent.getContext(), holder.wrapper);
		holder.bv.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		// Places the badge in the image's top-right corner with a 1-unit margin.
		holder.bv.setBadgeMargin(1, 1);
		view.setTag(holder);

		return view;
	}
}
