/*
 * A TextView that measures one side and sets its height from that side times the ratio
 * mLimitHeight / mLimitWidth. init(mode) computes the ratio from the device width, setLimitPercent
 * overrides it, and enableLimit(false) restores the default measurement.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import fm.huisheng.hsnewapp.HSApplication;

public class SquareTextView extends TextView {
	public static final int SQUARE_WIDTH = 0;
	public static final int SQUARE_HEIGHT = 1;

	/**
	 * This field selects the onMeasure branch. init's parameter shadows it and leaves it
	 * unchanged.
	 */
	public int mode = SQUARE_WIDTH;

	public SquareTextView(Context context) {
		super(context);
	}

	public SquareTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isLimit = true;
	private float mLimitWidth = 280;
	private float mLimitHeight = 370;

	public void init(int mode) {
		if (mode == SQUARE_WIDTH) {
			// The width is half the device width less 10 dp, and the height is that width times
			// 1.3214285. At a device width of 1080 and a density of 3, this gives 510 by about
			// 673.9.
			mLimitWidth = HSApplication.device_width / 2.0f - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			mLimitHeight = mLimitWidth * 1.3214285f;
		} else if (mode == SQUARE_HEIGHT) {
			mLimitWidth = HSApplication.device_width / 2.0f - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			mLimitHeight = mLimitWidth * 1.3214285f;
			// Extends the height by 20 dp, so at a density of 3, 673.9 becomes 733.9.
			float bottomHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			mLimitHeight += bottomHeight;
		} else if (mode == 2) {
			// square: height equals width
			mLimitHeight = mLimitWidth;
		}
	}

	public void enableLimit(boolean limit) {
		this.isLimit = limit;
	}

	public void setLimitPercent(int width, int height) {
		mLimitWidth = width;
		mLimitHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isLimit) {
			switch (mode) {
			case SQUARE_WIDTH:
				int measureWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
				// The measured width times the ratio gives the height. For example, 200 becomes
				// 264.
				setMeasuredDimension(measureWidth, (int) (measureWidth * mLimitHeight / mLimitWidth));
				break;
			case SQUARE_HEIGHT:
				// The height spec's size sets the width, and the height is that size times the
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
