/*
 * Asks the promo endpoint in the background for the left drawer's ad, sending the device id and
 * token when the application has them, plus device type, app version and the stored channel. A
 * parsed AdBlock is handed to the main activity's left drawer on the UI thread. No ad, a failed
 * response or bad JSON all yield a null result, and then nothing is shown.
 */
package fm.huisheng.hsnewapp.task;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.AdBlock;
import fm.huisheng.hsnewapp.data.WPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchAdBlock extends XshTaskQueue.ApiAsyncTask {

	private MainActivity mMainActivity;

	public FetchAdBlock(MainActivity activity) {
		this.mMainActivity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected PostResult doInBackground(Void... vparams) {
		PostResult resultWrapper = new PostResult();
		JSONObject json = null;
		AdBlock adBlock = null;
		String url = "https://api.example/api/promo/leftAdBlock";
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();
		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}
		params.put("devicetype", "1");
		params.put("ver", "" + HSApplication.VER);
		// 取渠道
		String channel = WPrefs.prefs(AppContext.getContext()).getString(
				"channel", "");
		// An empty channel is sent when none has been stored.
		params.put("channel", channel);
		// 开始请求
		String jsonStr = HSRequest.post(getRequestKey(), url, params);
		try {
			json = new JSONObject(jsonStr);
			if (json != null) {
				if (json.getBoolean("success")) {
					JSONObject jdata = json.getJSONObject("data");
					// The ad object sits in a nested data field inside the outer data and is read
					// only when hasad is true; any missing field throws and drops the whole ad.
					if (jdata.getBoolean("hasad")) {
						adBlock = new AdBlock();
						JSONObject jsonad = jdata.getJSONObject("data");
						adBlock.setImg_url(jsonad.getString("img_url"));
						adBlock.setTitle(jsonad.getString("title"));
						adBlock.setWeb_url(jsonad.getString("web_url"));
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		resultWrapper.setResultData(adBlock);
		return resultWrapper;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(PostResult resultWrapper) {
		AdBlock result = (AdBlock) resultWrapper.getResultData();
		if (result != null) {
			mMainActivity.getLeftDrawer().processAdBlock(result);
		}
		super.onPostExecute(resultWrapper);
	}

	/**
	 * The request key is the endpoint URL itself, the same value as url above.
	 */
	@Override
	public String getRequestKey() {
		return "https://api.example/api/promo/leftAdBlock";
	}
}
