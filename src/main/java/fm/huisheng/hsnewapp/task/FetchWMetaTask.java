/*
 * Fetches the topics a whisper belongs to and announces them in a local broadcast. doInBackground
 * posts the whisper id with the device's did, token and devicetype. On success it collects the
 * topics array from data, and it always returns a list. onPostExecute sends that list under
 * INTENT_PARAMS_TOPIC_LIST with action BIF_FETCH_W_META, then lets the base class finish.
 */
package fm.huisheng.hsnewapp.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.ApiResponse;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取海报所属专辑的任务
 * 
 */
public class FetchWMetaTask extends XshTaskQueue.ApiAsyncTask {

	public static final String BIF_FETCH_W_META = "fetch_w_meta";
	public static final String INTENT_PARAMS_TOPIC_LIST = "intent_params_topic_list";
	private int wid;

	public FetchWMetaTask(int wid) {
		this.wid = wid;
	}

	@Override
	public String getRequestKey() {
		// Includes the whisper id, so requests for different whispers get distinct keys; the same
		// key is passed to HSRequest.post.
		return "https://api.example/api/whisper/meta" + "_wid_" + wid;
	}

	@Override
	protected PostResult doInBackground(Void... voids) {
		PostResult resultWrapper = new PostResult();
		// The receiver reads the list unguarded, so a failure sends an empty one.
		ArrayList<Topic> topics = new ArrayList<Topic>();
		String url = "https://api.example/api/whisper/meta";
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

		// 开始请求
		ApiResponse<List<Topic>> response = new ApiResponse<List<Topic>>(
				HSRequest.post(getRequestKey(), url, params));
		// A failed response leaves the list empty, so the receiver sees the same thing as for a
		// whisper with no topics.
		if (response.isSuccess()) {
			List<Topic> list = response.getDataWithKey(new TypeReference<List<Topic>>() {
			}, "topics");
			// A null list adds nothing and leaves the list empty.
			if (list != null) {
				topics.addAll(list);
			}
		}
		resultWrapper.setResultData(topics);
		return resultWrapper;
	}

	@Override
	protected void onPostExecute(PostResult result) {
		Intent intent = new Intent(BIF_FETCH_W_META);
		// The cast holds because doInBackground always stores an ArrayList, which is Serializable
		// as putExtra requires.
		intent.putExtra(INTENT_PARAMS_TOPIC_LIST, (ArrayList<Topic>) result.getResultData());
		// 发送 Local Boardcast
		LocalBroadcastManager.getInstance(AppContext.getContext())
				.sendBroadcast(intent);
		// The base class runs its part only after the broadcast has gone out.
		super.onPostExecute(result);
	}

}
