/*
 * Inbox row whose children come from an inflated layout; setC binds one MessageEntity into the
 * name, message, time, unread badge and image views.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.MessageEntity;

public class WInboxCell extends FrameLayout {
	public WInboxCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	TextView tvUser;
	TextView tvBadge;

	TextView tvText;
	TextView tvTs;
	ImageView iv;

	public MessageEntity c;

	public void init() {
		tvUser = (TextView) findViewById(R.id.wic_user);
		tvText = (TextView) findViewById(R.id.wic_text);
		tvTs = (TextView) findViewById(R.id.wic_time);
		tvBadge = (TextView) findViewById(R.id.wic_unread);
		iv = (ImageView) findViewById(R.id.wic_image);
	}

	public void setC(MessageEntity m) {
		c = m;
		// Children are looked up on the first bind, after inflation has attached them, and reused
		// after that.
		if (tvUser == null) {
			init();
		}
		tvUser.setText(m.getNickname());
		tvText.setText(m.getMessage());
		tvTs.setText(m.timeAgo());
		// The badge shows only for a positive count, e.g. 3 shows "3"; zero or less hides it and
		// it takes no space.
		if (m.getUnreadMessageCount() > 0) {
			tvBadge.setVisibility(VISIBLE);
			tvBadge.setText(Integer.toString(m.getUnreadMessageCount()));
		} else {
			tvBadge.setVisibility(GONE);
		}
		HSApplication.getInstance().imageLoader.displayImage(m.getWhisperUrl(),
				iv);
	}
}
