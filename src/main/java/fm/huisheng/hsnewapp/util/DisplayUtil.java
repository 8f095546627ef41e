/*
 * Converts dp to pixels by multiplying by the screen density, for example 10 dp at density 2.0
 * gives 20.0 px, with the fraction kept as a float.
 */
package fm.huisheng.hsnewapp.util;

import android.content.Context;

public class DisplayUtil {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
