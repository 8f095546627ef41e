/*
 * An ImageView whose measured height is set from one measured side times the ratio mLimitHeight /
 * mLimitWidth. init(mode) derives that ratio from half the device width minus 10 dp,
 * setLimitPercent sets it directly, and enableLimit(false) returns to normal measurement.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import fm.huisheng.hsnewapp.HSApplication;

public class SquareImageView extends ImageView {
	
	public static final int SQUARE_WIDTH = 0;
	public static final int SQUARE_HEIGHT = 1;
	
	/**
	 * This field picks the onMeasure branch. The init parameter of the same name shadows it and
	 * does not change it.
	 */
	public int mode = SQUARE_WIDTH ; 
	
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isLimit = true;
	private float  mLimitWidth 	= 280;
	private float  mLimitHeight = 370;

	public void init(int mode){
		if(mode == SQUARE_WIDTH){
			// For example, with a device width of 720 and a density of 2, the width is 720 / 2 -
			// 20 = 340 and the height is about 449.3.
			mLimitWidth = HSApplication.device_width / 2.0f - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			mLimitHeight 		= mLimitWidth * 1.3214285f;
		} else if (mode == SQUARE_HEIGHT) {
			mLimitWidth = HSApplication.device_width / 2.0f - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			mLimitHeight 		= mLimitWidth * 1.3214285f;
			// This adds 20 dp to the height, so 449.3 becomes 489.3 at a density of 2.
			float bottomHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			mLimitHeight += bottomHeight;
		} else if (mode == 2) {
			// square: height equals width
			mLimitHeight = mLimitWidth;
		}
	}
	
	public void enableLimit(boolean limit){
		this.isLimit = limit;
	}
	
	public void setLimitPercent(int width,int height){
		mLimitWidth = width;
		mLimitHeight = height;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isLimit) {
			switch (mode) {
			case SQUARE_WIDTH:
				int measureWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
				// For example, a width of 300 with a ratio of 1.3214285 gives a height of 396.
				setMeasuredDimension(measureWidth, (int) (measureWidth * mLimitHeight / mLimitWidth));
				break;
			case SQUARE_HEIGHT:
				// The height spec's size becomes the width, and the height is that size times the
				// ratio.
				int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
				setMeasuredDimension(measureHeight, (int) (measureHeight * mLimitHeight / mLimitWidth));
				break;
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
