/*
 * Loads each chat bubble drawable once and keeps it in a static field, so all callers share the
 * same Drawable instance. The Context is used only while the field is still null.
 */
package fm.huisheng.hsnewapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import fm.huisheng.hsnewapp.R;

public class Cache {
	public static Drawable bubbleMine;
	public static Drawable bubbleSender;

	public static Drawable bubbleMine(Context c) {
		if (bubbleMine != null) {
			return bubbleMine;
		} else {
			bubbleMine = c.getResources().getDrawable(R.drawable.bg_bubble_right);
			return bubbleMine;
		}
	}

	public static Drawable bubbleSender(Context c) {
		if (bubbleSender != null) {
			return bubbleSender;
		} else {
			bubbleSender = c.getResources().getDrawable(
					R.drawable.bg_bubble_left);
			return bubbleSender;
		}
	}
}
