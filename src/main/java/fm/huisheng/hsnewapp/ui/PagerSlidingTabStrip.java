/*
 * Subclasses the library's PagerSlidingTabStrip with only the code and XML-inflation constructors
 * and adds no behaviour, so layouts can name it under this package.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip above the tabbed screens' pagers: com.astuetz's PagerSlidingTabStrip (titles from
 * the adapter's getPageTitle).
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
