/*
 * Resolves a latitude and longitude into address strings on a background thread and broadcasts
 * them locally. On success it fills the list from data.addresses in server order. When data.city
 * is non-empty, it stores the city under cached_city in the shared preferences. A null reply marks
 * a network error. onPostExecute always broadcasts the list, which is empty after a failure at the
 * start of parsing.
 */
package fm.huisheng.hsnewapp.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.WPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务说明：把经纬度解析成地址列表（第一个为默认地址），同时缓存所在城市。
 */
public class ParseAddressTask extends XshTaskQueue.ApiAsyncTask {

	public static final String BIF_PARSE_ADDRESS = "parse_address";
	public static final String INTENT_PARAMS_ADDRESS_LIST = "intent_params_address_list";
	/**
	 * Held for the whole task; used for the preferences write and for the broadcast.
	 */
	private Context mContext;
	private double lat, lng;

	public ParseAddressTask(Context ctx, double lat, double lng) {
		mContext = ctx;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public String getRequestKey() {
		return "https://api.example/api/location/parse";
	}

	@Override
	protected PostResult doInBackground(Void... voids) {
		PostResult resultWrapper = new PostResult();
		ArrayList<String> addresses = new ArrayList<String>();
		String url = "https://api.example/api/location/parse";
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();
		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}
		params.put("devicetype", "1");
		// Sent as Java's default double text, e.g. 31.23 becomes "31.23".
		params.put("lat", lat + "");
		params.put("lng", lng + "");

		// 开始请求
		JSONObject json = HSRequest.dopost(getRequestKey(), url, params);
		if (json != null) {
			try {
				// getBoolean throws when success is missing, which lands in the catch with an
				// empty list. A false success also gives an empty list, but without the
				// network-error flag.
				if (json.getBoolean("success")) {
					JSONObject data = json.getJSONObject("data");
					JSONArray arr = data.getJSONArray("addresses");
					// A JSONException in the middle of the array keeps the addresses read so far
					// and skips the city.
					for (int i = 0; i < arr.length(); i++) {
						addresses.add(arr.getString(i));
					}
					// 缓存城市名，没有定位的时候显示
					String city = data.optString("city");
					if (!"".equals(city)) {
						WPrefs.prefs(mContext).edit().putString("cached_city", city).commit();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			resultWrapper.setNetworkError(true);
		}
		resultWrapper.setResultData(addresses);
		return resultWrapper;
	}

	@Override
	protected void onPostExecute(PostResult result) {
		Intent intent = new Intent(BIF_PARSE_ADDRESS);
		// The cast matches the ArrayList that doInBackground always stores.
		intent.putExtra(INTENT_PARAMS_ADDRESS_LIST, (ArrayList<String>) result.getResultData());
		// 发送 Local Boardcast
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		super.onPostExecute(result);
	}

}
