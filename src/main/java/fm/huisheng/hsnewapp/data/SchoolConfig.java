/*
 * Maps channel keys to preset schools and copies a preset into preferences when no school has been
 * saved yet. The remaining methods pass a School to School.commit, load one with
 * School.initFromPref, or clear the saved-school flag.
 */
package fm.huisheng.hsnewapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fm.huisheng.hsnewapp.HSApplication;

import java.util.HashMap;
import java.util.Map;

public class SchoolConfig {

	/**
	 * Public and mutable, and holds single School instances, so a change to a mapped School
	 * affects every later commit of that channel.
	 */
	public static Map<String,School> mapping;
	
	static{
		mapping = new HashMap<String,School>();
		mapping.put("scuec", new School("中南民族大学",  1345, "湖北", "", "scuec", true));
		mapping.put("hust", 	new School("华中科大",  1340, "湖北", "", "hust", true));
		mapping.put("usx", 	new School("绍兴文理学院",  1122, "浙江", "", "usx", true));
		mapping.put("hut", 	new School("湖南工大",  1666, "湖南", "", "hut", true));
		mapping.put("hebust",	new School("河北科技",  2574, "河北", "", "hebust", true));
	}
	/**
	 * Does nothing once the flag is set; for example, channel "hust" commits that preset and sets
	 * the flag, so later calls return at once. A channel missing from mapping, including the
	 * default "default", writes nothing.
	 */
	public static void autoUpdateSchoolDataWithChannel(Context context){
		if(!School.prefHasSchoolSetting(context)){
			String channel = WPrefs.prefs(context).getString("channel", "default");
			if(mapping.containsKey(channel)){
				Log.v("appdebug", "current channel is "+channel);
				School school = mapping.get(channel);
				school.commit(context);
			}
		}
	}
	/**
	 * Uses the application context, so it can be called without an Activity.
	 */
	public static void updateSchoolData(School school){
		Context context = HSApplication.getInstance().getApplicationContext();
		school.commit(context);
	}
	
	public static School getSchoolData(Context context){
		return School.initFromPref(context);
	}
	
	/**
	 * Clears only the flag; getSchoolData still returns the previously stored values afterwards.
	 */
	public static void cannelSchoolSettingInPref(Context context){
		SharedPreferences pref = WPrefs.prefs(context);
		pref.edit().putBoolean("school", false).commit();
	}
	
}
