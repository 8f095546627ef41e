/*
 * Runs an ownership quiz: it fetches a list of posters for the current device and token, shows
 * them in a dialog with a final never-posted choice, and reports through the callback whether the
 * user picked correctly. Picking a poster is right when its did matches the application's did. The
 * last choice is right only when none of the listed posters has that did. Nothing is shown and no
 * callback fires when the list is empty, the activity is null or the dialog is cancelled.
 */
package fm.huisheng.hsnewapp.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchQuestionList extends XshTaskQueue.ApiAsyncTask {
	/**
	 * right and wrong are called from the dialog's click handler on the UI thread, once per pick.
	 */
	public interface QuestionAnswerCallBack {
		public void right();

		public void wrong();
	}

	private Activity mActivity = null;

	private QuestionAnswerCallBack mCallBack;

	public FetchQuestionList(Activity activity, QuestionAnswerCallBack callback) {
		mActivity = activity;
		mCallBack = callback;
	}

	@Override
	protected PostResult doInBackground(Void... vparams) {
		PostResult resultWrapper = new PostResult();
		ArrayList<W> data = new ArrayList<W>();
		String url = "https://api.example/api/user/getResetList";
		Map<String, String> params = new HashMap<String, String>();
		HSApplication app = HSApplication.getInstance();
		if (app.getDid() != null) {
			params.put("did", app.getDid());
		}
		if (app.getToken() != null) {
			params.put("token", app.getToken());
		}

		// 开始请求
		JSONObject json = HSRequest.dopost(getRequestKey(), url, params);
		JSONArray arr = null;
		if (json != null) {
			try {
				// A missing or non-array data field leaves arr null and yields an empty list.
				if (json.has("data"))
					arr = json.getJSONArray("data");
			} catch (JSONException e) {
				Log.v("v", "not data in json result");
			}
		}
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject whisperJson = null;
				try {
					whisperJson = (JSONObject) arr.get(i);
				} catch (JSONException e) {
					// Entries that cannot be read are skipped, as are ones convertToW returns null
					// for.
					continue;
				}
				W w = HSHelper.convertToW(whisperJson);
				if (w != null) {
					// Every poster is tagged WLatest regardless of what the server sent.
					w.setType(W.WType.WLatest);
					Log.v("devuser", "added w is "+w);
					data.add(w);
				}
			}
		}
		resultWrapper.setResultData(data);
		return resultWrapper;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(PostResult resultWrapper) {
		final ArrayList<W> result = (ArrayList<W>) resultWrapper
				.getResultData();
		if (mActivity != null && result != null && !result.isEmpty()) {
			List<String> itemList = new ArrayList<String>();
			for (W w : result) {
				itemList.add(w.getDecorateContent());
			}
			itemList.add("我从未发布过海报");

			String[] items = new String[itemList.size()];
			itemList.toArray(items);
			final Dialog dialog = new AlertDialog.Builder(mActivity)
					.setTitle("请选出你发布的海报")
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The posters come first, however many the server sent; the last item
							// is "never posted".
							if (which < result.size()) {
								if (result.get(which)
										.getDid()
										.equals(HSApplication.getInstance()
												.getDid())) {
									mCallBack.right();
								} else {
									mCallBack.wrong();
								}
							} else if (which == result.size()) {
								boolean mine = false;
								for (W w : result) {
									mine = mine || w.getDid().equals(HSApplication.getInstance().getDid());
								}
								if (mine) {
									mCallBack.wrong();
								} else {
									mCallBack.right();
								}
							}

						}
					}).setCancelable(true).setNegativeButton("取消", null)
					.create();
			// onPostExecute already runs on the UI thread, so runOnUiThread shows the dialog
			// immediately.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.show();
				}
			});
		}
		super.onPostExecute(resultWrapper);
	}

	@Override
	public String getRequestKey() {
		return "https://api.example/api/user/getResetList";
	}
}
