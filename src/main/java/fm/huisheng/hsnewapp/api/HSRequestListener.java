/*
 * Callback for a finished request that receives a result code, a success flag and a parsed JSON
 * object.
 */
package fm.huisheng.hsnewapp.api;

import org.json.JSONObject;

public interface HSRequestListener {
	public abstract void onComplete(int resultCode, boolean success,
			JSONObject object);
}
