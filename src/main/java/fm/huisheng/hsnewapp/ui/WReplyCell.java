package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.W;

public class WReplyCell extends RelativeLayout {
	private static float scale;

	public TextView tvTs;
	public TextView tvReplies;
	public ImageView iv;

	W w;

	public WReplyCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public W getW() {
		return w;
	}

	int scale(int dp) {
		return (int) (0.5f + scale * dp);
	}

	/**
	 * Child views are looked up once, on the first call. A null w leaves the previous W and its
	 * texts in place.
	 */
	public void setW(W w) {
		if (iv == null) {
			iv = (ImageView) findViewById(R.id.w_reply_image);
			tvTs = (TextView) findViewById(R.id.w_reply_ts);
			tvReplies = (TextView) findViewById(R.id.w_reply_replies);
		}

		if (w != null) {
			this.w = w;
			tvTs.setText(w.timeAgo());
			tvReplies.setText(Integer.toString(w.getCommentCount()));
		}
	}

}
