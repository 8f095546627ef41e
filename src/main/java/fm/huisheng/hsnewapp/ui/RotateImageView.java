/*
 * An ImageView that spins about its centre. startRotate runs an endless rotation from 0 to 359
 * degrees, taking 2000 ms per turn at a steady speed, and stopRotate clears it.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RotateImageView extends ImageView {

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startRotate() {
		RotateAnimation anim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(2000);  
		// The linear interpolator keeps the speed constant, so each repeat joins the next without
		// easing.
		LinearInterpolator lin = new LinearInterpolator();  
		anim.setInterpolator(lin);  

		this.startAnimation(anim);  
	}
	
	public void stopRotate(){
		this.clearAnimation();
	}
}
