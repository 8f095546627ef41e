/*
 * Wraps the app's server calls as fire-and-forget posts. Each public method builds a parameter
 * map, usually starting from params() with the device's did, token and devicetype. It then hands
 * request() a numeric remote id and an endpoint. request() runs the post on a pooled worker thread
 * and turns a null reply into the shared error JSON. It reads success, and for sendMessage it
 * stamps tmp_id into the reply, then calls the listener with the same remote id, so one listener
 * can tell many calls apart. Every call goes through the single instance from remote(), which
 * shares one thread pool.
 */
package fm.huisheng.hsnewapp.api;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.data.M;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步调用服务端接口。
 * Each call posts on a worker thread and then calls onComplete(remoteId, success, json) on that
 * same thread, so listeners post their own UI work. json is never null: a failed request gives
 * HSRequest.JSONERR.
 */
public class HSRemote {

	private static final String API = "https://api.example/api";
	/**
	 * Created eagerly when the class loads, so remote() needs no locking.
	 */
	private static HSRemote mRemote = new HSRemote();
	/**
	 * A cached pool starts threads as needed and reuses idle ones, so several calls run at once
	 * and complete in no fixed order.
	 */
	private ExecutorService mExecutor = Executors.newCachedThreadPool();

	private HSRemote() {
	}

	public static HSRemote remote() {
		return mRemote;
	}

	/**
	 * 22: one whisper, in data.
	 */
	public void w(long wid, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("wid", wid + "");
		request(22, "https://app.example/api/whisper/w", params, null, l);
	}

	/**
	 * 14: data.isdup is true when this device has already given the whisper a heart.
	 */
	public void heart(W w, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("whisper_id", w.getId() + "");
		request(14, API + "/whisper/heart", params, null, l);
	}

	/**
	 * 21: sends the reason text and the whisper's URL along with its id.
	 */
	public void report(String reason, int wid, String url, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("whisper_id", wid + "");
		params.put("reason", reason);
		params.put("whisper_url", url);
		request(21, API + "/whisper/report", params, null, l);
	}

	/**
	 * 23: only the author's device may delete.
	 */
	public void delete(int wid, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("whisper_id", wid + "");
		request(23, API + "/whisper/delete", params, null, l);
	}

	/**
	 * 30: data.quota is what is left of today's messages; a failure carries error.
	 */
	public void messageCheckMessageQuota(int wid, String toDid, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("whisper_id", wid + "");
		params.put("user_did", toDid);
		request(30, API + "/message/checkMessageQuota", params, null, l);
	}

	/**
	 * 19: the reply always carries tmp_id = m.getId(), in data on success and at the root on
	 * failure, since the caller finds its bubble only by it.
	 */
	public void sendMessage(M m, String toDid, long whisperId, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("user_did", toDid);
		params.put("whisper_id", whisperId + "");
		params.put("message", m.getContent());
		params.put("tmp_id", m.getId() + "");
		request(19, API + "/message/send", params, m.getId(), l);
	}

	/**
	 * 31: hides the conversation for this device; needReport also reports it.
	 */
	public void delMessageBetweenUsers(long whisperId, String toDid, boolean needReport, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("whisper_id", whisperId + "");
		params.put("user_did", toDid);
		params.put("report", needReport ? "1" : "0");
		request(31, API + "/message/delete", params, null, l);
	}

	/**
	 * 16: gallery images by keyword, data.imgs of {turl, url}.
	 */
	public void search(String keyword, int page, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("keyword", keyword);
		params.put("page", page + "");
		request(16, API + "/image/search", params, null, l);
	}

	/**
	 * 15: gallery images of a tag, data.imgs of {turl, url}.
	 */
	public void getByTag(String tag, int page, HSRequestListener l) {
		Map<String, String> params = params();
		params.put("tag", tag);
		params.put("page", page + "");
		request(15, API + "/image/byTag", params, null, l);
	}

	/**
	 * 27: the gallery's tags, data = [tag].
	 */
	public void getTagList(HSRequestListener l) {
		request(27, API + "/image/tagList", params(), null, l);
	}

	/**
	 * 25: user fields such as lat and lng, sent as /api/user/update.
	 */
	public void userUpdate(String did, Map<String, String> paras, HSRequestListener l) {
		// Copies paras so the did and devicetype added here never change the caller's map. No
		// token is sent because params() is not used. A did already in paras is overwritten.
		Map<String, String> params = new HashMap<String, String>(paras);
		params.put("did", did);
		params.put("devicetype", "1");
		request(25, "https://audioapp.example/api/user/update", params, null, l);
	}

	/**
	 * Shared base for most calls. did and token are added only when the application holds them, so
	 * a device without them still posts. devicetype is always 1.
	 */
	private Map<String, String> params() {
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();
		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}
		params.put("devicetype", "1");
		return params;
	}

	private void request(final int remoteId, final String url, final Map<String, String> params,
			final Long tmpId, final HSRequestListener l) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Blocking post on the worker thread; a null result is taken as failure.
				JSONObject json = HSRequest.dopost(null, url, params);
				try {
					if (json == null) {
						// JSONERR is parsed into a new object each time, so listeners may change
						// the object they get.
						json = new JSONObject(HSRequest.JSONERR);
					}
					// optBoolean yields false when success is absent, so a reply without it counts
					// as a failure.
					boolean success = json.optBoolean("success");
					if (tmpId != null) {
						// On success tmp_id goes into data, on failure at the root. For example,
						// tmpId -5 and the reply {success:false} give {success:false, tmp_id:-5}.
						// A successful reply without a data object gets no tmp_id.
						JSONObject target = success ? json.optJSONObject("data") : json;
						if (target != null && !target.has("tmp_id")) {
							target.put("tmp_id", tmpId.longValue());
						}
					}
					if (l != null) {
						l.onComplete(remoteId, success, json);
					}
				} catch (JSONException e) {
					// A JSONException thrown before onComplete is only logged, so the listener
					// never hears about that call.
					MyLog.i("HSRemote " + remoteId + ": " + e.getMessage());
				}
			}
		});
	}
}
