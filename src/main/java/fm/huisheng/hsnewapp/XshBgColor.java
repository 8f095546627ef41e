package fm.huisheng.hsnewapp;

import fm.huisheng.hsnewapp.data.HSColor;

/**
 * Background colours for the picture-less browse mode.
 */
public class XshBgColor {

    /**
     * The same id always gives the same opaque colour, so a post keeps its colour in the list,
     * the detail and the replies. Negative ids are folded into range as well.
     */
    public static int getPosColor(int id) {
        int n = HSColor.COLORS_VALUES.length;
        return HSColor.COLORS_VALUES[((id % n) + n) % n];
    }
}
