package fm.huisheng.hsnewapp.data;

import android.graphics.Color;

public class HSColor {
	/**
	 * Keep this array and COLORS_VALUES the same length and order, since entry i of one pairs with
	 * entry i of the other.
	 */
	public static final int[] COLORS = {2130837617,2130837623,2130837624,2130837625,2130837626,2130837628,2130837629,2130837618,2130837620};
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
