/*
 * An ImageView that shows the loading drawable and spins while attached to a window. Attaching
 * loads and starts the rotation animation fresh, and detaching clears it, so every reattach starts
 * the spin again.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fm.huisheng.hsnewapp.R;

public class MyRotateAnimationView extends ImageView {

	public MyRotateAnimationView(Context context) {
		super(context);
		init();
	}
	
	public MyRotateAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyRotateAnimationView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setImageDrawable(getResources().getDrawable(R.drawable.xs_loading));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Animation animation = AnimationUtils.loadAnimation(
				getContext(), R.anim.rotate_loading);
		// Resets so the animation runs from its start.
		animation.reset();
		startAnimation(animation);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearAnimation();
	}
}
