/*
 * Describes one selectable font and works out whether its file is present on the device. The
 * constructor stores the URL, the name, the ttf/ttc flag, the expected byte size and a text form
 * of that size. isDownloaded must be called before getFontAbsPath, because only isDownloaded sets
 * absPath. It checks the app's private files first (name match only), then a folder on external
 * storage (name plus exact size). getRenderFontSize chooses a point size from sizes by text
 * length.
 */
package fm.huisheng.hsnewapp.data;

import android.os.Environment;
import android.util.Log;

import fm.huisheng.hsnewapp.HSApplication;

import java.io.File;

public class HSOneFont {
	private String url;
	private String name;
	private int fontDrawableResource;
	/**
	 * Display text built by getFontSizeText from the byte count; setFontSize replaces it without
	 * touching intFontSize.
	 */
	private String fontSize;
	/**
	 * Stays null until isDownloaded finds a file, and is never set for the built-in "pinghei"
	 * font.
	 */
	private String absPath = null;
	/**
	 * Exact byte length a file on external storage must have to count as downloaded.
	 */
	private int intFontSize;
	
	private float[] sizes; //字体渲染字体大小 长中短
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	private boolean isttc;
	private boolean downloaded;

	/**
	 * Recomputes the result on every call rather than trusting the stored flag, and as a side
	 * effect sets absPath and may create the external folder.
	 */
	public boolean isDownloaded() {
		
		// "pinghei" skips all file checks, so a value passed to setDownloaded only survives for
		// that font.
		if(!getName().equals("pinghei")){
			downloaded = false; // 初始化
			
			String[] files = HSApplication.getInstance().fileList();
			// A file in the app's private directory is accepted by name alone, with no size check.
			if (HSFont.containsName(files, getFileName())) {
				absPath = HSApplication.getInstance().getFilesDir().getAbsolutePath()
						+ "/" + getFileName();
				downloaded = true;
			} else {
				String dirpath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/sample-app";
				File dirfile = new File(dirpath);
				// Creates the folder even when only checking, so the first check on a device can
				// leave an empty directory behind.
				if (!dirfile.exists()) {
					dirfile.mkdir();
				}
				String filepath = dirpath + "/" + getFileName();
				File fontFile = new File(filepath);
				Log.v("appdebug", "file size is: " + fontFile.length() + " should be:"+intFontSize);
				// Requires the length to equal intFontSize exactly, so a partial or larger file
				// counts as not downloaded and absPath keeps its previous value.
				if (fontFile.exists() && fontFile.length() == intFontSize) {
					absPath = filepath;
					downloaded = true;
				}
			}
		} else {
			// the built-in font is always available
			downloaded = true;
		}
		
		return downloaded;
	}
	/**
	 * Chooses ".ttc" when isttc is set, else ".ttf"; every catalog entry in HSFont passes false,
	 * so those resolve to name + ".ttf".
	 */
	public String getFileName(){
		return isttc() ? (getName() + ".ttc") : (getName() + ".ttf");
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public HSOneFont(String url, String name, boolean downloaded, boolean isttc, int fontSize, int font, float[] sizes) {
		super();
		this.url = url;
		this.name = name;
		this.downloaded = downloaded;
		this.isttc = isttc;
		intFontSize = fontSize;
		this.fontSize = getFontSizeText(fontSize);
		this.fontDrawableResource = font;
		this.sizes = sizes;
	}
	/**
	 * Integer division truncates toward zero: 1831704 / 1024 = 1788, then / 1024 = 1, giving " 1 M
	 * "; any file under 1048576 bytes shows " 0 M ".
	 */
	private String getFontSizeText(int fontSize) {
		int mb = fontSize / 1024 /1024;
		return String.format(" %d M ", mb);
	}

	public int getIntFontSize() {
		return intFontSize;
	}

	public void setIntFontSize(int intFontSize) {
		this.intFontSize = intFontSize;
	}

	public float[] getSizes() {
		return sizes;
	}

	public void setSizes(float[] sizes) {
		this.sizes = sizes;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontDrawableResource() {
		return fontDrawableResource;
	}

	public void setFontDrawableResource(int fontDrawableResource) {
		this.fontDrawableResource = fontDrawableResource;
	}

	public boolean isttc() {
		return isttc;
	}

	public void setIsttc(boolean isttc) {
		this.isttc = isttc;
	}

	public String getFontAbsPath() {
		return absPath;
	}
	/**
	 * Uses only sizes[1] and sizes[2] and needs at least three elements; with {80f,65f,50f}, len
	 * 79 gives 65 and len 80 gives 50.
	 */
	public float getRenderFontSize(int len){
		if(len < 80 )
			return sizes[1];
		else 
			return sizes[2];
		
	}
}
