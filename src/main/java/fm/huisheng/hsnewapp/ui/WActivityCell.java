/*
 * A list row that shows one notice: setN writes a like or reply message by activityType, the time
 * since the notice, a total count and a thumbnail loaded through the application's image loader.
 * The child views are looked up once, on the first call.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.N;

public class WActivityCell extends LinearLayout {
	
	public N n;
	TextView message;
	TextView timeStamp;
	TextView count;
	ImageView iv;
	boolean subbed;

	public WActivityCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setN(N notice) {
		n = notice;
		// The lookup runs only on the first call; it needs a layout that has these ids.
		if (message == null) {
			message = (TextView) findViewById(R.id.activity_message);
			timeStamp = (TextView) findViewById(R.id.activity_timeago); 
			count = (TextView) findViewById(R.id.activity_count);
			iv = (ImageView) findViewById(R.id.activity_thumb);
		}
		
		// Type 1 shows the like message; any other type shows the reply message.
		if (notice.activityType == 1) {
			message.setText("有人赞了你的小声");
		} else {
			message.setText("有人回复了你的小声");
		}
		timeStamp.setText(notice.timeAgo());
		if (notice.totalCount > 1 ) {
			count.setVisibility(View.VISIBLE);
			if (notice.activityType == 1) {
				count.setText("共"+notice.totalCount+"人赞");
			} else {
				count.setText("共"+notice.totalCount+"人回复");
			}
		} else {
			// INVISIBLE keeps the count's space, so rows stay aligned.
			count.setVisibility(View.INVISIBLE);
		}
		HSApplication.getInstance().imageLoader.displayImage(notice.thumburl(), iv);
		
	}
	
}
