/*
 * Holds two parallel tables of nine text colours: drawable resource ids in COLORS and ARGB ints
 * parsed once at class load in COLORS_VALUES.
 */
package fm.huisheng.hsnewapp.data;

import android.graphics.Color;

import fm.huisheng.hsnewapp.R;

public class HSColor {
	public static final int[] COLORS = {R.drawable.text_color_black,R.drawable.text_color_navy,R.drawable.text_color_teal,R.drawable.text_color_violet,R.drawable.text_color_magenta,R.drawable.text_color_maroon,R.drawable.text_color_orange,R.drawable.text_color_amber,R.drawable.text_color_pink};
	/**
	 * Kept in the same order as COLORS, so one index selects the matching drawable and colour
	 * value; adding a colour to one array means adding it to the other.
	 */
	public static final int[]  COLORS_VALUES  = {
			Color.parseColor("#000000"),
			Color.parseColor("#003366"), 
			Color.parseColor("#006666"), 
			Color.parseColor("#5b3777"), 
			Color.parseColor("#cc33cc"), 
			Color.parseColor("#990000"), 
			Color.parseColor("#ff6600"), 
			Color.parseColor("#ff9900"), 
			Color.parseColor("#ff0066")};
}
