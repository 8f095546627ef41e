/*
 * Static accessors over one private SharedPreferences file. Each setting is a key whose default
 * applies on read. Each setter writes through commit, which finishes the disk write before
 * returning. The settings cover the nickname, the encoded PIN and whether it is enabled, push
 * switches, the browse and notify modes, the drawer ad URL, and a PIN-reset lock stored as an
 * absolute time in milliseconds.
 */
package fm.huisheng.hsnewapp.data;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.util.HSSecure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's one preferences file, whatever context asks for it. Methods without a context use the
 * application context.
 */
public class WPrefs {

	private static final String PREFS_NAME = "xs_prefs";
	/**
	 * How long a wrong answer to the security questions blocks the PIN reset.
	 */
	private static final long RESET_PIN_LIMIT_MS = 2 * 60 * 60 * 1000L;

	public static SharedPreferences prefs(Context context) {
		// The application context gives the same file whichever component asks and does not hold
		// an activity; a null context falls back to AppContext.
		Context c = context != null ? context.getApplicationContext() : AppContext.getContext();
		return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs() {
		return prefs(AppContext.getContext());
	}

	/**
	 * "" until a nickname is set.
	 */
	public static String nickname(Context context) {
		return prefs(context).getString("w_nickname", "");
	}

	public static void setNickname(Context context, String nickname) {
		prefs(context).edit().putString("w_nickname", nickname).commit();
	}

	/**
	 * The stored PIN, encoded with HSSecure.genEncodedPin; null when none is set.
	 */
	public static String pin(Context context) {
		// The null default separates "no PIN" from any stored value; isRegistered depends on it.
		return prefs(context).getString("w_pin", null);
	}

	/**
	 * Takes the PIN as typed and stores it encoded.
	 */
	public static void pin(Context context, String pin) {
		// Encoding happens here, so callers pass the raw PIN; passing an already encoded one would
		// encode it twice.
		prefs(context).edit().putString("w_pin", HSSecure.genEncodedPin(pin)).commit();
	}

	/**
	 * Registered means a PIN is stored.
	 */
	public static boolean isRegistered(Context context) {
		return pin(context) != null;
	}

	public static boolean pinenabled(Context context) {
		// Defaults to true until set otherwise.
		return prefs(context).getBoolean("w_pin_enabled", true);
	}

	public static void pinenabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("w_pin_enabled", enabled).commit();
	}

	public static boolean nearbyPushEnabled(Context context) {
		// This switch and the push switches below all default to true, so a fresh install has
		// every kind turned on.
		return prefs(context).getBoolean("w_push_nearby", true);
	}

	public static void nearbyPushEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("w_push_nearby", enabled).commit();
	}

	public static boolean messagePushEnabled(Context context) {
		return prefs(context).getBoolean("w_push_message", true);
	}

	public static void messagePushEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("w_push_message", enabled).commit();
	}

	public static boolean everydayHotEnabled(Context context) {
		return prefs(context).getBoolean("w_push_everyday_hot", true);
	}

	public static void everydayHotEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("w_push_everyday_hot", enabled).commit();
	}

	public static boolean likeMeEnabled(Context context) {
		return prefs(context).getBoolean("w_push_like_me", true);
	}

	public static void likeMeEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("w_push_like_me", enabled).commit();
	}

	public static boolean commentMeEnabled(Context context) {
		return prefs(context).getBoolean("w_push_comment_me", true);
	}

	public static void commentMeEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("w_push_comment_me", enabled).commit();
	}

	/**
	 * 0 normal, 1 neat, 2 minimalist (see WShowMode).
	 */
	public static int getBrowseType() {
		return prefs().getInt("w_browse_type", 0);
	}

	public static void setBrowseType(int type) {
		prefs().edit().putInt("w_browse_type", type).commit();
	}

	/**
	 * Whether the "new" mark on the browse mode setting still shows.
	 */
	public static boolean isShowNewForBrowseMode() {
		return prefs().getBoolean("w_browse_mode_new", true);
	}

	public static void hideNewForBrowseMode() {
		prefs().edit().putBoolean("w_browse_mode_new", false).commit();
	}

	/**
	 * -1 sound and vibration, 1 sound, 2 vibration, 4 silent (the Notification DEFAULT_* values).
	 */
	public static int getNotifyType() {
		// DEFAULT_ALL applies until a type is stored.
		return prefs().getInt("w_notify_type", Notification.DEFAULT_ALL);
	}

	public static void setNotifyType(int type) {
		prefs().edit().putInt("w_notify_type", type).commit();
	}

	/**
	 * "" when the PIN may be reset, otherwise the time from which it may be tried again.
	 */
	public static String getResetLimitTime() {
		long limit = prefs().getLong("w_reset_pin_limit", 0);
		// A stored 0 (never set) and a time already past both count as expired, so the reset is
		// allowed.
		if (limit <= System.currentTimeMillis()) {
			return "";
		}
		// Shows only hours and minutes in the device's time zone, e.g. a limit at 15:30 gives
		// "15:30". The date is not shown, and setResetPinLimitTime puts the limit at most two
		// hours ahead.
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(limit));
	}

	/**
	 * Blocks the PIN reset for the next two hours.
	 */
	public static void setResetPinLimitTime() {
		// Example: called at 13:00, it stores 15:00 in milliseconds, and getResetLimitTime returns
		// "15:00" until then.
		prefs().edit().putLong("w_reset_pin_limit", System.currentTimeMillis() + RESET_PIN_LIMIT_MS).commit();
	}

	/**
	 * The web URL of the last ad block opened from the drawer, "" if none.
	 */
	public static String getLeftDrawerAdUrl() {
		return prefs().getString("w_left_drawer_ad_url", "");
	}

	public static void setLeftDrawerAdUrl(String url) {
		prefs().edit().putString("w_left_drawer_ad_url", url).commit();
	}
}
