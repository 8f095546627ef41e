/*
 * Builds a static catalog of fonts once, when the class loads, as HSOneFont entries in li. Each
 * entry holds a download URL made from server plus a query naming the font, the expected file size
 * in bytes, a preview drawable and three render sizes. Three more fonts are appended only if
 * Event91.check() returns true at that moment. DEFAULT_FONT is then set to the first entry, and
 * containsName is the lookup HSOneFont.isDownloaded uses to search the app's private file list.
 */
package fm.huisheng.hsnewapp.data;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.event.Event91;

import java.util.ArrayList;
import java.util.List;

public class HSFont {
	/**
	 * Concatenated into the URLs inside the static block, so reassigning it later does not change
	 * URLs already built.
	 */
	public static String server = "http://sample-app.example";
	public static List<HSOneFont> li = new ArrayList<HSOneFont>();
	public static HSOneFont DEFAULT_FONT ; 
	
	static {
		// The first entry has a placeholder URL and is the one HSOneFont.isDownloaded treats as
		// built in; its position matters because DEFAULT_FONT takes index 0.
		li.add(new HSOneFont("-", "pinghei", true, false,
				1831704,R.drawable.pinghei,new float[]{80f,65f,50f}));
		li.add(new HSOneFont(server+"/download/font?font=lemiao", "lemiao", false, false,
				4086164,R.drawable.font_lemiao,new float[]{80f,65f,50f}));
		li.add(new HSOneFont(server+"/download/font?font=jianqi", "jianqi", false, false,
				5723012,R.drawable.jianqi,new float[]{80f,65f,50f}));
		li.add(new HSOneFont(server+"/download/font?font=xianhei", "xianhei", false, false, 
				2029868,R.drawable.xianhei,new float[]{80f,65f,50f}));
		li.add(new HSOneFont(server+"/download/font?font=changsong", "changsong", false, false, 
				4189176,R.drawable.changsong,new float[]{80f,65f,50f}));
		li.add(new HSOneFont(server+"/download/font?font=katong", "katong", true, false, 
				2604536,R.drawable.font_katong,new float[]{80f,65f,50f }));

		// Evaluated once during class initialisation, so the catalog size stays fixed for the life
		// of the process: six entries, or nine when the check passes.
		if(Event91.check())
		{
			li.add(new HSOneFont(server+"/download/font?font=xsh", "xsh", false, false,
					3239456,R.drawable.xishanhu,new float[]{80f,70f,60f}));
			li.add(new HSOneFont(server+"/download/font?font=hanyi", "hanyi", false, false, 
					6966372,R.drawable.quantangshi,new float[]{80f,65f,50f}));
			li.add(new HSOneFont(server+"/download/font?font=zhunyuan", "zhunyuan", true, false,
					3022028,R.drawable.zhunyuan,new float[]{80f,65f,50f}));
		}
		DEFAULT_FONT = li.get(0);
	}

	/**
	 * Linear, case-sensitive exact match of str against each element; returns false for an empty
	 * array, and a null str never matches.
	 */
	public static boolean containsName(String[] strs, String str) {
		for (String s : strs) {
			if (s.equals(str))
				return true;
		}
		return false;
	}

}
