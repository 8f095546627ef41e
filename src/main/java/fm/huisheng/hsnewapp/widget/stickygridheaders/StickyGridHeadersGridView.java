/*
 * Subclasses the library's StickyGridHeadersGridView with only the code and XML-inflation
 * constructors and adds no behaviour, so layouts can name it under this package.
 */
package fm.huisheng.hsnewapp.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A grid with section headers that stick to its top: com.tonicartos' StickyGridHeadersGridView.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
