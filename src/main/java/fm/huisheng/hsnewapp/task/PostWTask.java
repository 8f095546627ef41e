/*
 * Uploads a poster image with its text, position and category to the post endpoint on the task's
 * background thread, then tells the UI by local broadcast whether it worked. doInBackground builds
 * multipart parameters from W and the constructor values, sends them through upload, and stores a
 * Boolean result plus error flags in PostResult. onPostExecute reads that Boolean, marks the
 * shared list for refresh on success, and broadcasts the flag. Subclasses reuse params() and
 * upload() and may set sourceUrl before calling super.doInBackground.
 */
package fm.huisheng.hsnewapp.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务说明：发布海报或回复，上传海报图片和内容。
 */
public class PostWTask extends XshTaskQueue.ApiAsyncTask {

	public static final String BIF_POST_WHISPER_FINISHED = "post_whisper_finished";
	public static final String INTENT_PARAMS_IS_POST_SUCCESS = "intent_params_is_post_success";

	private Activity mActivity;
	private W w;
	private Uri image;
	private int categoryId, topicId, hideGeo;
	/**
	 * Protected so a subclass can fill it before this class's doInBackground reads it; it is empty
	 * when none is given.
	 */
	protected String sourceUrl = "";
	/**
	 * Stays 1 unless the nine-argument constructor supplies another value.
	 */
	private int isauto = 1;
	private String sourceTag = "";

	public PostWTask(Activity activity, W w, Uri image, int categoryId, int topicId, int hideGeo) {
		mActivity = activity;
		this.w = w;
		this.image = image;
		this.categoryId = categoryId;
		this.topicId = topicId;
		this.hideGeo = hideGeo;
	}

	public PostWTask(Activity activity, W w, Uri image, int categoryId, int topicId, int hideGeo,
			String sourceUrl, int isauto, String sourceTag) {
		this(activity, w, image, categoryId, topicId, hideGeo);
		this.sourceUrl = sourceUrl;
		this.isauto = isauto;
		this.sourceTag = sourceTag;
	}

	@Override
	public String getRequestKey() {
		return "https://api.example/api/whisper/post";
	}

	@Override
	protected PostResult doInBackground(Void... voids) {
		PostResult resultWrapper = new PostResult();
		RequestParams params = params();
		params.put("content", w.getContent());
		params.put("nickname", w.getNickname());
		params.put("comment_to_id", w.getCommentToId());
		params.put("location_str", w.getLocationStr());
		// Latitude and longitude are sent as their decimal text.
		params.put("lat", w.getLat() + "");
		params.put("lng", w.getLng() + "");
		params.put("category_id", categoryId);
		params.put("topic_id", topicId);
		params.put("hide_geo", hideGeo);
		params.put("source_url", sourceUrl);
		params.put("isauto", isauto);
		params.put("source_tag", sourceTag);
		JSONObject json = null;
		try {
			// A missing image file throws FileNotFoundException before any request is made; json
			// then stays null, and the result reports a network error.
			params.put("file", new File(image.getPath()), "image/jpeg");
			json = upload("https://api.example/api/whisper/post", params);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// The outcome has three cases. No reply sets the network-error flag. A reply whose success
		// is false or missing sets the known-error flag with its "error" text, or an empty string.
		// Otherwise it is a success.
		boolean success = json != null && json.optBoolean("success");
		if (json == null) {
			resultWrapper.setNetworkError(true);
		} else if (!success) {
			resultWrapper.setKnowError(true);
			resultWrapper.setKnowErrorReason(json.optString("error"));
		}
		// A Boolean is stored here and read back by onPostExecute.
		resultWrapper.setResultData(success);
		return resultWrapper;
	}

	@Override
	protected void onPostExecute(PostResult result) {
		// Boolean.TRUE.equals treats a missing result as a failure without unboxing a null.
		boolean success = Boolean.TRUE.equals(result.getResultData());
		if (success) {
			HSApplication.getInstance().setNeedRefreshList(true);
		}
		// Sent on every outcome with the flag set, since a missing flag counts as success.
		Intent intent = new Intent(BIF_POST_WHISPER_FINISHED);
		intent.putExtra(INTENT_PARAMS_IS_POST_SUCCESS, success);
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
		super.onPostExecute(result);
	}

	/**
	 * Builds a new parameter set on each call with the device id, token and device type that every
	 * request here carries.
	 */
	protected RequestParams params() {
		RequestParams params = new RequestParams();
		HSApplication app = HSApplication.getInstance();
		params.put("did", app.getDid());
		params.put("token", app.getToken());
		params.put("devicetype", "1");
		return params;
	}

	/**
	 * Posts multipart form data on the calling thread. Null when the request fails or the reply
	 * is not a JSON object.
	 */
	protected JSONObject upload(String url, RequestParams params) {
		// A one-element array, because the anonymous handler can only write through a final local.
		final String[] reply = { null };
		// SyncHttpClient runs the request and its callbacks on the calling thread before post
		// returns, so reply[0] is already set when it is read below; this must not be called on
		// the UI thread.
		new SyncHttpClient().post(AppContext.getContext(), url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				reply[0] = responseString;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MyLog.i("[UPLOAD FAILED] " + throwable);
			}
		});
		try {
			return reply[0] == null ? null : new JSONObject(reply[0]);
		} catch (JSONException e) {
			return null;
		}
	}
}
