/*
 * Loads the first page of comments for one whisper, tags each with the type given to the
 * constructor, and broadcasts the whole PostResult locally together with the refresh flag. The
 * result separates three outcomes. A null response sets the network error flag. A success value of
 * false sets the known error flag, with the server's error text when present. A parse exception
 * sets no flag but leaves the list empty.
 */
package fm.huisheng.hsnewapp.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取回复的任务
 * 
 */
public class FetchRepliesTask extends XshTaskQueue.ApiAsyncTask {

	private int wid;
	private W.WType wt;
	public static final String BIF_FETCH_WHIPSER_REPLIES = "fetch_whipser_replies";
	public static final String INTENT_PARAMS_WHISPER_REPLIES = "intent_params_whisper_replies";
	public static final String INTENT_PARAMS_REFRESH_POSTION = "intent_params_refresh_postion";
	/**
	 * Passed through unchanged to the broadcast for the receiver to use.
	 */
	private boolean refreshPostion;

	public FetchRepliesTask(int wid, W.WType wt, boolean refreshPostion) {
		this.wid = wid;
		this.wt = wt;
		this.refreshPostion = refreshPostion;
	}

	@Override
	public String getRequestKey() {
		// The key includes the whisper id, so each whisper gets its own key; wid 42 gives the URL
		// followed by _wid_42.
		return "https://api.example/api/whisper/commentlist" + "_wid_" + wid;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected PostResult doInBackground(Void... voids) {
		PostResult resultWrapper = new PostResult();
		ArrayList<W> result = new ArrayList<W>();
		String url = "https://api.example/api/whisper/commentlist";
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();
		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}
		params.put("whisper_id", wid + "");
		params.put("devicetype", "1");
		// Only the first page is requested.
		params.put("page", "1");

		// 开始请求
		JSONObject json = HSRequest.dopost(getRequestKey(), url, params);
		JSONArray arr = null;
		if (json != null) {
			try {
				// A missing success field throws and is caught below, leaving no flag set.
				if (json.getBoolean("success")) {
					if (json.has("data")) {
						arr = json.getJSONObject("data").getJSONArray("data");
					}
				} else {
					// 没有成功，说明返回了错误信息回来
					resultWrapper.setKnowError(true);
					if (json.has("error")) {
						// 包含了报错信息
						resultWrapper.setKnowErrorReason(json.getString("error"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// 未知的网络链接错误
			resultWrapper.setNetworkError(true);
		}
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject whisperJson = null;
				try {
					whisperJson = (JSONObject) arr.get(i);
				} catch (JSONException e) {
					// Unreadable entries and ones convertToW returns null for are skipped, so the
					// list can be shorter than the array.
					continue;
				}
				W w = HSHelper.convertToW(whisperJson);
				if (w != null) {
					w.setType(wt);
					result.add(w);
				}
			}
		}
		resultWrapper.setResultData(result);
		return resultWrapper;
	}

	@Override
	protected void onPostExecute(PostResult result) {
		Intent intent = new Intent(BIF_FETCH_WHIPSER_REPLIES);
		// The extra holds the PostResult with its flags, not just the list, so receivers can tell
		// errors from an empty reply.
		intent.putExtra(INTENT_PARAMS_WHISPER_REPLIES, result);
		intent.putExtra(INTENT_PARAMS_REFRESH_POSTION, refreshPostion);
		// 发送 Local Boardcast
		LocalBroadcastManager.getInstance(AppContext.getContext())
				.sendBroadcast(intent);
		super.onPostExecute(result);
	}

}
