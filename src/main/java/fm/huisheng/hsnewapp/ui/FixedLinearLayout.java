/*
 * A LinearLayout that can force a fixed aspect ratio. mode picks which side is taken from the
 * parent's measure spec, and the other side is scaled by mLimitHeight:mLimitWidth, which defaults
 * to 400:280. With the limit turned off, it measures like a plain LinearLayout.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FixedLinearLayout extends LinearLayout {

  public static final int SQUARE_WIDTH = 0;
  public static final int SQUARE_HEIGHT = 1;

  /**
   * Must be SQUARE_WIDTH or SQUARE_HEIGHT.
   */
  public int mode = SQUARE_WIDTH;

  private boolean isLimit = true;
  private int mLimitWidth = 280;
  private int mLimitHeight = 400;

  public FixedLinearLayout(Context context) {
    super(context);
  }

  public FixedLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void enableLimit(boolean b) {
    isLimit = b;
  }

  /**
   * Only the ratio of the two values matters. mLimitWidth must be non-zero in SQUARE_WIDTH mode
   * and mLimitHeight in SQUARE_HEIGHT mode, because each is used as a divisor.
   */
  public void setLimitPercent(int width, int height) {
    mLimitWidth = width;
    mLimitHeight = height;
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (isLimit) {

      switch (mode) {
        case SQUARE_WIDTH:
          int width = getDefaultSize(getSuggestedMinimumWidth(),
              widthMeasureSpec);
          // The height follows the width; for example, a width of 560 gives 400*560/280 = 800.
          // Integer division truncates any fraction.
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(mLimitHeight * width / mLimitWidth, MeasureSpec.EXACTLY));
          break;
        case SQUARE_HEIGHT:
          // Takes the spec's size directly, so an UNSPECIFIED height spec gives 0 and the scaled
          // width is 0 as well.
          int height = MeasureSpec.getSize(heightMeasureSpec);
          super.onMeasure(MeasureSpec.makeMeasureSpec(mLimitWidth * height / mLimitHeight, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
          break;
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
