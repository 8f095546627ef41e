/*
 * A TextView drawn as a rounded, translucent red pill that re-parents its target view when it is
 * constructed. The target is taken out of its parent and replaced, at the same index and with the
 * same layout params, by a new FrameLayout. That FrameLayout holds the target at full size with
 * this badge on top. applyLayoutParams turns the position and margins into FrameLayout gravity and
 * margins, and every setter runs it again. show and hide change the visibility, optionally with a
 * 200 ms fade, and record the state that isShown reports.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red label (a count or "new") over a corner or edge of a target view. The target is
 * wrapped in a FrameLayout in its parent, at its place and with its layout params, and the badge
 * is laid over it. It starts hidden; isShown() tells whether show() was the last call.
 * Positions: 2 = top right corner, 7 = vertically centred at the right edge.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_CENTER_RIGHT = 7;

    private static final int DEFAULT_MARGIN_DIP = 5;

    private int mBadgePosition = POSITION_TOP_RIGHT;
    private int mHorizontalMargin;
    private int mVerticalMargin;
    private boolean mShown = false;

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are given in dp and converted by dip(), so the badge keeps the same physical size
        // across screen densities.
        int margin = dip(DEFAULT_MARGIN_DIP);
        mHorizontalMargin = margin;
        mVerticalMargin = margin;

        float radius = dip(8);
        // RoundRectShape takes an x and a y radius for each of the four corners, so eight values
        // give all corners the same 8 dp rounding.
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(Color.parseColor("#CCFF0000"));
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setPadding(dip(5), 0, dip(5), 0);
        // The badge starts GONE, so it takes no room and is not drawn until show() is called.
        setVisibility(GONE);

        wrap(target);
    }

    private void wrap(View target) {
        // The target must already be in a ViewGroup. Its index and layout params are read before
        // it is removed, so the container takes exactly its slot and size.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // A view can have only one parent, so the target must leave its parent before it can be
        // added to the container.
        parent.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The badge is added after the target, so the FrameLayout draws it on top of the target.
        container.addView(this);
        // This runs only once the badge is inside the FrameLayout, so the gravity-bearing
        // FrameLayout params apply to it.
        applyLayoutParams();
    }

    public void setBadgePosition(int position) {
        mBadgePosition = position;
        applyLayoutParams();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        mHorizontalMargin = horizontal;
        mVerticalMargin = vertical;
        applyLayoutParams();
    }

    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Any value other than POSITION_CENTER_RIGHT, including numbers with no constant, falls
        // back to the top-right layout.
        if (mBadgePosition == POSITION_CENTER_RIGHT) {
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // The badge is centred vertically here, so the vertical margin is not used.
            lp.setMargins(0, 0, mHorizontalMargin, 0);
        } else {
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.setMargins(0, mVerticalMargin, mHorizontalMargin, 0);
        }
        setLayoutParams(lp);
    }

    public void show() {
        show(false);
    }

    public void show(boolean animate) {
        mShown = true;
        setVisibility(VISIBLE);
        // The view is made VISIBLE before the fade starts, so the animation runs from alpha 0 to 1
        // on a view that is already shown.
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
    }

    public void hide() {
        hide(false);
    }

    public void hide(boolean animate) {
        mShown = false;
        setVisibility(GONE);
        if (animate) {
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
            startAnimation(fadeOut);
        }
    }

    @Override
    public boolean isShown() {
        return mShown;
    }

    private int dip(int dip) {
        // For example, 5 dp on a density 3.0 screen gives 15 px, and the int cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
