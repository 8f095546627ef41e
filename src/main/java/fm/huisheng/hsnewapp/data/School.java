/*
 * Value object for the user's chosen school, saved to and loaded from the SharedPreferences
 * returned by WPrefs.prefs. commit writes every field under fixed keys and sets a "school" flag to
 * true, and prefHasSchoolSetting reads only that flag. initFromPref does not check the flag and
 * falls back to defaults for missing keys. Callers should therefore test prefHasSchoolSetting
 * first to tell a saved school from an empty one.
 */
package fm.huisheng.hsnewapp.data;

import android.content.Context;
import android.content.SharedPreferences;

public class School {
	private String name;
	private int id;

	private String province;
	private String city;
	private String minisiteName;
	private boolean minisite;

	public School(String name,int id,String province,String city,String minisiteName,boolean minisite){ 
		this.name = name;
		this.id = id;
		this.province = province;
		this.city = city;
		this.minisiteName = minisiteName;
		this.minisite = minisite;
		
	}
	/**
	 * Key names here must match those read in initFromPref; editor.commit() writes synchronously
	 * on the calling thread.
	 */
	public void commit(Context context){
		SharedPreferences pref = WPrefs.prefs(context);
		SharedPreferences.Editor editor = pref.edit();
		  editor.putBoolean("minisite", minisite);
		  editor.putString("minisite_name", minisiteName);
		  editor.putString("school_city", city);
		  editor.putString("school_province", province);
		  editor.putInt("school_id", id);
		  editor.putString("school_name", name);
		  // This flag is what prefHasSchoolSetting reads; SchoolConfig.cannelSchoolSettingInPref
		  // clears only this key and leaves the stored fields in place.
		  editor.putBoolean("school", true);
		  editor.commit();
	}
	/**
	 * Always returns a School: on a fresh install it yields name "", id 0, empty province, city
	 * and minisite name, and minisite false.
	 */
	public static School initFromPref(Context context){
		SharedPreferences pref = WPrefs.prefs(context);
		boolean minisite = pref.getBoolean("minisite", false);
		String minisiteName = pref.getString("minisite_name", "");
		String city = pref.getString("school_city", "");
		String province = pref.getString("school_province", "");
		int id = pref.getInt("school_id",0);
		String name = pref.getString("school_name", "");
		
		return new School(name, id, province, city, minisiteName, minisite);
	}
	public static boolean prefHasSchoolSetting(Context context){
			return WPrefs.prefs(context).getBoolean("school", false);
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getMinisiteName() {
		return minisiteName;
	}

	public void setMinisiteName(String minisiteName) {
		this.minisiteName = minisiteName;
	}

	public boolean isMinisite() {
		return minisite;
	}

	public void setMinisite(boolean minisite) {
		this.minisite = minisite;
	}
}
