/*
 * Shows chat messages as bubbles, with the user's own messages (direction 0) on one side and the
 * other party's on the other. createView caches the row's views in a Holder tag. bindView fills in
 * the text and time, then mirrors the layout only when the recycled row currently faces the other
 * way.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.M;
import fm.huisheng.hsnewapp.util.Cache;

public class MessageChatAdapter extends AbstractAdapter<M> {
	/**
	 * The wrapper is the row's root layout, and the bubble is its first child.
	 */
	static class Holder {
		private LinearLayout wrapper;
		private LinearLayout bubble;
		private TextView sent;
		private TextView text;
		private TextView time;
	}

	public MessageChatAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	protected void bindView(View view, Context context, int position) {
		Holder holder = (Holder)view.getTag();
		M m = getItem(position);
		holder.text.setText(m.getContent());
		holder.time.setText(m.timeAgo());
		// The padding is moved from one side to the other, and the check makes this a one-time
		// change for each orientation. For example, right padding 40 becomes left padding 40, and
		// later binds of the same direction skip the block. The sent label's visibility and the
		// bubble background change only inside this swap, so they assume a row's padding already
		// matches them.
		if ( m.getDirection() == 0 ) {
			if ( holder.wrapper.getPaddingRight() > 0 ) {
				holder.wrapper.setPadding( holder.wrapper.getPaddingRight() , 0 , 0 , 0 );
				holder.sent.setVisibility(View.VISIBLE);
				holder.bubble.setBackgroundDrawable(Cache.bubbleMine(getContext()));
			}
			if (m.isSent()) {
				holder.sent.setText("已发送");
			} else {
				holder.sent.setText("发送中...");
			}
			// Checked last, so an error overrides both "sent" and "sending".
			if (m.isError()) {
				holder.sent.setText("发送失败");
			}
		}
		else {
			if ( holder.wrapper.getPaddingLeft() > 0 ) {
				holder.wrapper.setPadding( 0 , 0 , holder.wrapper.getPaddingLeft() , 0 );
				holder.sent.setVisibility(View.GONE);
				holder.bubble.setBackgroundDrawable(Cache.bubbleSender(getContext()));
			}
		}
	}

	protected View createView(Context context, int position, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.cell_message, null);
		Holder holder = new Holder();
		holder.wrapper = (LinearLayout)view;
		// The layout must keep the bubble as the first child of the root.
		holder.bubble = (LinearLayout)holder.wrapper.getChildAt(0);
		holder.sent = (TextView)view.findViewById(R.id.message_sent);
		holder.text = (TextView)view.findViewById(R.id.message_text);
		holder.time = (TextView)view.findViewById(R.id.message_date);
		view.setTag(holder);
		return view;
	}
}
