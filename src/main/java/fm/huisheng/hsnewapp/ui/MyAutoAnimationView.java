/*
 * A view whose background must be an AnimationDrawable. The animation starts when the view is
 * attached to a window and stops when it is detached, so it runs only while the view is shown.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

public class MyAutoAnimationView extends View {

	public MyAutoAnimationView(Context context) {
		super(context);
	}

	public MyAutoAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This requires the background to be an AnimationDrawable at attach time.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		((AnimationDrawable)getBackground()).start();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		((AnimationDrawable)getBackground()).stop();
		super.onDetachedFromWindow();
	}
}
