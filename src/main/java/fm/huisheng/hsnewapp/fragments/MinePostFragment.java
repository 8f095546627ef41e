/*
 * Shows the whispers the user has posted, as a WFragment subclass that supplies its own cache key,
 * endpoint and request parameters. feedShowData posts to the whisper-list endpoint for
 * getCurrentPage(), turns each array element into a W tagged WMine, and wraps the list in a
 * PostResult that also records a network failure or a server-reported error.
 */
package fm.huisheng.hsnewapp.fragments;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinePostFragment extends WFragment {

	@Override
	protected String getKVCacheKey() {
		// Differs from MineVoteFragment's "004", so the two lists never share an entry under this
		// key.
		return "003";
	}

	@Override
	protected PostResult feedShowData() {
		PostResult resultWrapper = new PostResult();
		ArrayList<ShowData> result = new ArrayList<ShowData>();
		// request url
		String url = "https://whisper-app.example/api/user/whisperlist";

		// request parameters
		Map<String, String> params = new HashMap<String, String>();
		HSApplication myapp = HSApplication.getInstance();
		if (myapp.getDid() != null) {
			params.put("did", myapp.getDid());
		}
		if (myapp.getToken() != null) {
			params.put("token", myapp.getToken());
		}
		params.put("devicetype", "1");
		params.put("page", getCurrentPage() + "");
		// The endpoint goes in twice, once through getRequestUrl() as the first argument and once
		// as the literal URL.
		JSONObject response = HSRequest.dopost(getRequestUrl(), url, params);

		// parse JSONArray from json
		JSONArray arr = null;
		try {
			if (response != null) {
				if (response.has("success")) {// success is there ?
					boolean flag = response.getBoolean("success");
					if (flag) {// success = true;
						if (response.has("data")) {
							JSONObject jobj = response.getJSONObject("data");
							// Throws if the inner "data" array is missing; the catch below leaves
							// arr null and the list empty.
							arr = jobj.getJSONArray("data");
						}
					} else {// success = false;
						resultWrapper.setKnowError(true);
						if (response.has("error")) {
							resultWrapper.setKnowErrorReason(response.getString("error"));
						}
					}
				}
			} else {// there is no network
				resultWrapper.setNetworkError(true);
			}
		} catch (JSONException e) {
			// Exceptions are only printed; flags set before the throw are kept in the returned
			// wrapper.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// parse something
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject j = null;
				try {
					j = (JSONObject) arr.get(i);
				} catch (JSONException e) {
					continue;
				}
				// Each element is converted as a whole; there is no nested "whisper" object as in
				// the activity feed.
				W w = HSHelper.convertToW(j);
				if (w != null) {
					w.setType(W.WType.WMine);
					// if has comment
					if (w.getCommentToId() != -1) {
						w.setShowParent(true);
					}
					result.add(w);
					Log.v("whisperlog", "added w is " + w);
				}
			}
		}

		// return data
		resultWrapper.setResultData(result);
		// The result list is always set, possibly empty, never null.
		return resultWrapper;
	}

	@Override
	protected String getRequestUrl() {
		return "https://whisper-app.example/api/user/whisperlist";
	}

	@Override
	protected HashMap<String, Object> getRequestParams() {
		// Same keys and values as the map in feedShowData, typed as Object; page is read at call
		// time, so it follows getCurrentPage().
		HashMap<String, Object> params = new HashMap<String, Object>();
		HSApplication myapp = HSApplication.getInstance();
		if (myapp.getDid() != null) {
			params.put("did", myapp.getDid());
		}
		if (myapp.getToken() != null) {
			params.put("token", myapp.getToken());
		}
		params.put("devicetype", "1");
		params.put("page", getCurrentPage() + "");
		return params;
	}

	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page span covers exactly the resumed
		// period.
		MobclickAgent.onPageStart("MinePostScreen"); // 统计页面

	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MinePostScreen");

	}
}
