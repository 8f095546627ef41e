/*
 * A RelativeLayout cell inflated from its own layout with two image views; the second stays hidden
 * until showParentW is called. Callers fill the images through the getters and attach a W object
 * with setW for later lookup, which the cell itself never reads.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.W;

public class WFullCell extends RelativeLayout {
	private ImageView mFullImage;
	private ImageView mParentImage;
	private W w;
	public WFullCell(Context context) {
		super(context);
		init(context);
	}

	public WFullCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WFullCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_full_cell, this);
		mFullImage = (ImageView) findViewById(R.id.full);
		mParentImage = (ImageView) findViewById(R.id.parent);
		// Starts gone, so only cells that call showParentW show this image.
		mParentImage.setVisibility(GONE);
	}
	
	public void showParentW() {
		mParentImage.setVisibility(VISIBLE);
	}
	
	public ImageView getFullImage() {
		return mFullImage;
	}

	public ImageView getParentImage() {
		return mParentImage;
	}

	public W getW() {
		return w;
	}

	public void setW(W w) {
		this.w = w;
	}
}
