/*
 * Maps the browse type stored in WPrefs to a display mode; any value other than 1 or 2 gives
 * NORMAL.
 */
package fm.huisheng.hsnewapp.data;

public enum WShowMode {
	NORMAL,
	NEATLY,
	MINIMALIST;
	
	public static WShowMode getShowMode()
	{
		WShowMode mode = NORMAL;
		switch (WPrefs.getBrowseType())
		{
			case 0:
				mode = NORMAL;
				break;
			case 1:
				mode = NEATLY;
				break;
			case 2:
				mode = MINIMALIST;
				break;
			default:
				mode = NORMAL;
				break;
		}
		return mode;
	}

}
