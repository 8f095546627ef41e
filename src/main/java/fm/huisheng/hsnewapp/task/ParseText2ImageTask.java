/*
 * Asks the server for images that match a piece of poster text and hands them to the UI by local
 * broadcast. doInBackground posts the text with the device id, token and device type, then reads
 * each "url" under data.imgs into an Imgs list. onPostExecute broadcasts that list under
 * BIF_TEXT_TO_IMGS on every outcome. A null reply is flagged as a network error; a reply with
 * success false or an unexpected shape yields an empty list and no error flag.
 */
package fm.huisheng.hsnewapp.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务说明：根据海报文字自动配图。
 */
public class ParseText2ImageTask extends XshTaskQueue.ApiAsyncTask {

	public static final String BIF_TEXT_TO_IMGS = "text_to_imgs";
	public static final String INTENT_PARAMS_IMGS_LIST = "intent_params_imgs_list";
	private Context mContext;
	/**
	 * The poster text, sent as the "content" field.
	 */
	private String text;

	public ParseText2ImageTask(Context ctx, String text) {
		mContext = ctx;
		this.text = text;
	}

	@Override
	public String getRequestKey() {
		return "https://api.example/api/image/text2img";
	}

	/**
	 * Runs off the UI thread and blocks on HSRequest.dopost; whatever happens, the result data is
	 * an ArrayList of Imgs, possibly empty.
	 */
	@Override
	protected PostResult doInBackground(Void... voids) {
		PostResult resultWrapper = new PostResult();
		ArrayList<Imgs> imgs = new ArrayList<Imgs>();
		String url = "https://api.example/api/image/text2img";
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();
		// did and token are added only when the application holds them; devicetype and content are
		// always sent.
		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}
		params.put("devicetype", "1");
		params.put("content", text);

		// 开始请求
		JSONObject json = HSRequest.dopost(getRequestKey(), url, params);
		if (json != null) {
			try {
				// A false "success" skips parsing and leaves the list empty; a missing "success",
				// "data", "imgs" or "url" throws JSONException, which is caught, so the images
				// parsed so far are still kept.
				if (json.getBoolean("success")) {
					JSONArray arr = json.getJSONObject("data").getJSONArray("imgs");
					for (int i = 0; i < arr.length(); i++) {
						Imgs one = new Imgs();
						one.setUrl(arr.getJSONObject(i).getString("url"));
						imgs.add(one);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Only a null reply counts as a network error; a reply with success false sets no
			// error flag.
			resultWrapper.setNetworkError(true);
		}
		// Set on every path, so the cast in onPostExecute always sees an ArrayList.
		resultWrapper.setResultData(imgs);
		return resultWrapper;
	}

	@Override
	protected void onPostExecute(PostResult result) {
		// Sent on every outcome: the caller's progress dialog closes only here.
		Intent intent = new Intent(BIF_TEXT_TO_IMGS);
		// The extra travels as a Serializable, which both ArrayList and Imgs are; receivers read
		// it back under INTENT_PARAMS_IMGS_LIST.
		intent.putExtra(INTENT_PARAMS_IMGS_LIST, (ArrayList<Imgs>) result.getResultData());
		// 发送 Local Boardcast
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		super.onPostExecute(result);
	}

	/**
	 * 一张配图。Equal by url, so a pager does not show the same image twice.
	 */
	public static class Imgs implements Serializable {

		private static final long serialVersionUID = 5301964870232981772L;
		private String url;

		public Imgs() {
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public boolean equals(Object o) {
			// Two Imgs are equal only when both urls are non-null and equal; hashCode uses 0 for a
			// null url, which is consistent with this rule.
			return o instanceof Imgs && url != null && url.equals(((Imgs) o).url);
		}

		@Override
		public int hashCode() {
			return url == null ? 0 : url.hashCode();
		}
	}
}
