/*
 * Subclasses ViewPager with only the code and XML-inflation constructors and adds no behaviour, so
 * layouts can name it under this package.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the tabbed screens (home, messages, mine), driven by a PagerSlidingTabStrip.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
