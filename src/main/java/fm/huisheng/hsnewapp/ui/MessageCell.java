/*
 * Binds one M message to a chat row by setting its text and relative time, then laying the row out
 * by direction. Direction 0 moves the padding to the left, shows the status label and uses the
 * mine bubble. Any other direction moves the padding to the right, hides the label and uses the
 * sender bubble.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.M;
import fm.huisheng.hsnewapp.util.Cache;

/**
 * Message
 */
public class MessageCell extends LinearLayout {

	private M m;

	private TextView text;
	private TextView sent;
	private TextView time;
	private LinearLayout bubble;

	public MessageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setM(M m) {
		// The child views are looked up only on the first call, which must come after the layout
		// has been inflated.
		if (sent == null) {
			text = (TextView) findViewById(R.id.message_text);
			sent = (TextView) findViewById(R.id.message_sent);
			time = (TextView) findViewById(R.id.message_date);
			bubble = (LinearLayout) getChildAt(0);
		}

		text.setText(m.getContent());
		time.setText(m.timeAgo());
		this.m = m;
		Log.v("W", "Setting text to " + m.getContent());

		if (m.getDirection() == 0) {
			// mine
			if (getPaddingRight() > 0) {
				setPadding(getPaddingRight(), 0, 0, 0);
				sent.setVisibility(View.VISIBLE);
				bubble.setBackgroundDrawable(Cache.bubbleMine(getContext()));
			}

			if (m.isSent()) {
				sent.setText("已发送");
			} else {
				sent.setText("发送中...");
			}
			// The error state is checked last, so it overrides the sent or sending text.
			if (m.isError()) {
				sent.setText("发送失败");
			}
		} else {
			if (getPaddingLeft() > 0) {
				setPadding(0, 0, getPaddingLeft(), 0);
				sent.setVisibility(View.GONE);
				bubble.setBackgroundDrawable(Cache.bubbleSender(getContext()));
			}
		}
	}
}
