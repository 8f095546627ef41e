/*
 * Loads one page of the message thread with another device for a given whisper, turns each row
 * into an M marked as sent text, reverses the server's order and broadcasts the list locally under
 * BIF_FETCH_MESSAGE. Listeners always get a list, possibly empty, because parse failures are
 * caught and logged.
 */
package fm.huisheng.hsnewapp.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.M;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMTask extends XshTaskQueue.ApiAsyncTask {
	private String to_did;
	private String w_id;
	private Activity mActivity;
	private String page;
	public static final String BIF_FETCH_MESSAGE = "fetch_message_list";
	public static final String INTENT_PARAMS_MESSAGES = "intent_params_messages";

	/**
	 * Expects at least three String arguments in order: the other device id, the whisper id and
	 * the page; fewer arguments or non-String values throw here.
	 */
	public FetchMTask(Activity activity, Object... vparams) {
		mActivity = activity;
		to_did = (String) vparams[0];
		w_id = (String) vparams[1];
		page = (String) vparams[2];
	}

	@Override
	protected PostResult doInBackground(Void... voids) {
		PostResult resultWrapper = new PostResult();
		String url = "https://api.example/api/message/detail";
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();

		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}

		params.put("user_did", to_did);
		params.put("whisper_id", w_id);
		params.put("page", "" + page);

		// 开始请求
		String jsonStr = HSRequest.post(getRequestKey(), url, params);
		JSONObject json = null;
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ArrayList<M> results = new ArrayList<M>();
		try {
			JSONArray data = null;
			if (json != null) {
				if (json.has("data")) {
					// When data is absent, data stays null, so the loop below throws and the
					// generic catch leaves results empty.
					data = json.getJSONObject("data").getJSONArray("data");
				}
			}
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.getJSONObject(i);

				M m = new M();
				m.setDirection(row.getInt("direction"));
				m.setType(0);
				m.setContent(row.getString("message"));
				m.setTs(row.getLong("created_timestamp"));
				m.setSent(true);
				m.setId(row.getLong("id"));
				results.add(m);
			}
			// Reversing flips the server's order, so rows with ids 9, 8, 7 become 7, 8, 9. A row
			// that fails midway leaves the rows parsed so far in server order, since this line is
			// then skipped.
			Collections.reverse(results);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		resultWrapper.setResultData(results);
		return resultWrapper;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(PostResult resultWrapper) {
		ArrayList<M> result = (ArrayList<M>) resultWrapper
				.getResultData();
		// The broadcast uses the activity as context and is sent even when the list is empty.
		Intent intent = new Intent(BIF_FETCH_MESSAGE);
		intent.putExtra(INTENT_PARAMS_MESSAGES, result);
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
		super.onPostExecute(resultWrapper);
	}

	@Override
	public String getRequestKey() {
		return "https://api.example/api/message/detail";
	}

}
