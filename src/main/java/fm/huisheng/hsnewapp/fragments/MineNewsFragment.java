/*
 * Shows the user's activity feed in a pull-to-refresh list that loads more rows on scroll.
 * onResume registers a local redirect receiver and starts a refresh; onPause cancels any running
 * task and unregisters the receiver. FeedMineNewsTask posts to the activity endpoint for the
 * shared page counter, mixes in per-page KVCache entries, and onPostExecute replaces or appends
 * the adapter's items and advances the page. A tapped row, or a redirect broadcast carrying a
 * whisper id, opens WDetailFragment in a new activity with the whole loaded list, the row's index
 * and the page.
 */
package fm.huisheng.hsnewapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshMessage;
import fm.huisheng.hsnewapp.adapter.MineNewsAdapter;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.N;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.JSONUtil;
import fm.huisheng.hsnewapp.util.MyLog;
import fm.huisheng.hsnewapp.widget.LoadMoreListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 我的消息页
 * 
 */
public class MineNewsFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener, OnRefreshListener {

	/**
	 * Reports scroll-to-end through onLoadMore, which asks for the next page; onLoadMoreComplete
	 * must be called after each load to re-arm it.
	 */
	private LoadMoreListView mListView;

	private PullToRefreshLayout mPullToRefreshLayout;

	public MineNewsFragment() {
	}

	/**
	 * Created in onViewCreated and holds every loaded item; the click handler and the redirect
	 * receiver both read positions and the full list from it.
	 */
	private MineNewsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mine_news, null);
		mListView = (LoadMoreListView) rootView.findViewById(R.id.lv_mine_news);
		mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_view);
		// Every child can start the pull gesture, and the pull calls back into onRefreshStarted on
		// this fragment.
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this)
				.setup(mPullToRefreshLayout);
		// set ListView
		mListView.setPadding(0, 0, 0, 20);

		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setClipChildren(false);
		// With clipToPadding off, rows scroll through the 20 px bottom padding instead of being
		// cut off at its edge.
		mListView.setClipToPadding(false);
		mListView.setSelector(R.color.Clear);
		mListView.setFastScrollEnabled(false);
		mListView.setSmoothScrollbarEnabled(true);

		mListView.setOnLoadMoreListener(this);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Built here rather than in onCreateView, so mListView already exists when the adapter is
		// attached.
		adapter = new MineNewsAdapter(getActivity());

		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				W w = (W) mListView.getItemAtPosition(position);
				Bundle data = new Bundle();
				// The detail screen receives the adapter's entire list cast to Serializable, and
				// position indexes into it; page is the next page to fetch, because it only moves
				// forward after a successful load.
				data.putSerializable("bundle_params_serializable_whisper_list", (Serializable) adapter.getAllData());
				data.putInt("bundle_params_list_position", position);
				data.putInt("bundle_params_page", page);
				data.putInt("bundle_params_whisper_type", W.WType.WPopular.ordinal());
				FragmentUtil.navigateToInNewActivity(getActivity(), new WDetailFragment(), data);
			}
		});

	}

	@Override
	public void onResume() {
		MyLog.i("WRecentFragment onResume()");
		super.onResume();

		// Registered only while the fragment is resumed; onPause unregisters the same receiver, so
		// redirects arriving in the background are not handled.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BIF_MINE_NEWS_REDIRECT);
		LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mRedirectReceiver, filter);

		// Each resume starts a refresh, resetting to page 1, but it is not forced, so a task that
		// is still running is left alone.
		launchTask(true, false);
		MobclickAgent.onPageStart("MineNewsScreen"); // 统计页面

	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MineNewsScreen");
		// Cancels and drops the task, so the refresh on the next resume always starts from a new
		// task.
		destoryTask();

		LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(mRedirectReceiver);
	}

	/**
	 * Starts a feed load unless one is already running. With no task, or a finished one, a new
	 * task is created. A running task is replaced only when isForceFetch is set. For example, a
	 * pull-to-refresh during a load-more cancels the load-more and restarts as a refresh, while a
	 * load-more during any running task is dropped.
	 */
	private void launchTask(boolean isRefresh, boolean isForceFetch) {
		// if not exist then create new one
		if (mFeedMineNewsTask == null || mFeedMineNewsTask.getStatus() == AsyncTask.Status.FINISHED) {
			mFeedMineNewsTask = new FeedMineNewsTask(isRefresh);
			mFeedMineNewsTask.execute();
		} else {

			// Task Running
			if (mFeedMineNewsTask.getStatus() == AsyncTask.Status.RUNNING) {
				if (isForceFetch) {
					mFeedMineNewsTask.cancel(true);
					mFeedMineNewsTask = new FeedMineNewsTask(isRefresh);
					mFeedMineNewsTask.execute();
				}
			} else if (mFeedMineNewsTask.getStatus() == AsyncTask.Status.PENDING) {
				// Handles a task that exists but has not started yet by starting it, with the
				// isRefresh it was built with.
				mFeedMineNewsTask.execute();
			}
		}
	}

	private void destoryTask() {
		if (mFeedMineNewsTask != null) {
			if (mFeedMineNewsTask.getStatus() == AsyncTask.Status.RUNNING) {
				// cancel(true) may interrupt the background request; setting the field to null
				// makes the next launchTask build a new task.
				mFeedMineNewsTask.cancel(true);
			}
			mFeedMineNewsTask = null;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// Forced refresh: cancels any running load so the pull always restarts from page 1.
		this.launchTask(true, true);
	}

	@Override
	public void onLoadMore() {
		this.launchTask(false, false);
	}

	/**
	 * Stays true until the first task finishes. It decides whether the full-screen loading view is
	 * shown and whether feedShowData clears the unread-notify count.
	 */
	private boolean isFirstRefresh = true;

	private LinearLayout mLoadingLayout;

	// record current page
	private int page = 1;
	private long latestLastTime = 0L;

	// /////////////////////////////////////////////////////////////////////////
	// Private Inner Class
	// /////////////////////////////////////////////////////////////////////////
	private FeedMineNewsTask mFeedMineNewsTask;

	/**
	 * Loads one page of the activity feed. isRefresh is fixed per task and decides whether page
	 * resets to 1 and whether the adapter replaces or appends.
	 */
	class FeedMineNewsTask extends AsyncTask<Void, Void, List<W>> {

		boolean isRefresh = false;

		public FeedMineNewsTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {
			if (isRefresh) {
				// Set on the UI thread before doInBackground reads page, so a refresh always
				// requests and caches page 1.
				page = 1;
				// The full-screen loader appears only before the first result; later refreshes
				// show just the pull indicator.
				if (isFirstRefresh) {
					mLoadingLayout.setVisibility(View.VISIBLE);
					mPullToRefreshLayout.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected List<W> doInBackground(Void... params) {
			List<W> list = null;

			// 1. feed online data first
			list = feedShowData();

			// A refresh blanks all 30 per-page cache entries. The empty-string check below treats
			// a blank entry as a miss, so load-more after a refresh does not read stale pages.
			if (isRefresh) {
				// 清空缓存
				for (int i = 1; i <= 30; i++) {
					KVCache.getInstance().set("014p" + i, "");
				}
			}

			// 2. read local cache (valid for 300 seconds)
			String listString = "";
			// Cache is read only for load-more on pages 1 to 30. A non-empty entry for, say, page
			// 3 under key "014p" + 3 replaces the online list just fetched.
			if (!isRefresh && page <= 30) {
				listString = KVCache.getInstance().get("014p" + page, null, 300);
				if (null != listString && !listString.equals("")) {
					list = JSONUtil.optObject(listString, new TypeReference<List<W>>() {
					});
				}
			}

			// 3. If both online and local cache is null, read old local cache
			if (list == null || list.isEmpty()) {
				list = feedShowData(); // if no data again , just call feedShowData()
				if (page <= 30) {
					if (list != null && !list.isEmpty()) {
						listString = JSONUtil.toString(list);
						KVCache.getInstance().set("014p" + page, listString);
					} else {
						// fall back to a cache entry up to 30 days old
						listString = KVCache.getInstance().get("014p" + page, null, 2592000);
						if (null != listString) {
							list = JSONUtil.optObject(listString, new TypeReference<List<W>>() {
							});
						}

					}
				}
			}

			// May be null or empty; onPostExecute only changes the adapter for a non-empty list.
			return list;
		}

		/**
		 * Get online data
		 */
		private List<W> feedShowData() {

			// After the first load, if notifies are unread, the notify count is zeroed before the
			// message is built, so the broadcast carries A = 0 and the current message count as M,
			// letting unread badges update.
			if (isFirstRefresh == false) { // not first load
				if (XshMessage.getInstance().getUnreadNotifies() > 0) { // has unread activity
					XshMessage.mTODONotifyCount = 0; // clear flag
					XshMessage.MSG msg = new XshMessage.MSG();
					msg.setM(XshMessage.mTODOMessageCount);
					msg.setA(XshMessage.mTODONotifyCount);

					Intent intent = new Intent("refresh_unread_message");
					intent.putExtra("intent_params_unread_message", msg);
					LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
				}
			}
			List<W> data = new ArrayList<W>();
			// request url
			String url = "https://whisper-app.example/api/user/activity";

			// request parameters
			Map<String, String> params = new HashMap<String, String>();
			HSApplication myapp = HSApplication.getInstance();
			// did and token are sent only when present; page is the shared field, read here on the
			// background thread.
			if (myapp.getDid() != null) {
				params.put("did", myapp.getDid());
			}
			if (myapp.getToken() != null) {
				params.put("token", myapp.getToken());
			}
			params.put("devicetype", "1");
			params.put("page", page + "");

			// A null result leaves arr null, and the method returns an empty list.
			JSONObject result = HSRequest.dopost(null, url, params);

			// parse JSONArray from json
			JSONArray arr = null;
			JSONObject jobj = null;
			try {
				// The array must sit at data.data; a missing level, or a JSONException from a
				// wrong type, leaves arr null.
				if (result != null && result.has("data")) {
					jobj = result.getJSONObject("data");
				}
				if (jobj != null && jobj.has("data")) {
					arr = jobj.getJSONArray("data");
				}
			} catch (JSONException e) {
				Log.v("v", "not data in json result" + e.getLocalizedMessage());
			}
			// parse something
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject n = null;
					JSONObject wjobj = null;

					try {
						// Each element must be an object with a "whisper" object; otherwise the
						// element is skipped.
						n = (JSONObject) arr.get(i);
						wjobj = n.getJSONObject("whisper");

					} catch (JSONException e) {
						continue;
					}
					W w = HSHelper.convertToW(wjobj);

					if (w != null) {
						// if has comment
						if (w.getCommentToId() != -1) {
							w.setShowParent(true);
						}

						// The counter is built from the whole array element together with the
						// converted whisper.
						N counter = HSHelper.convertToN(n, w);
						w.setN(counter);

						if (w != null) {
							// Every row from this feed is tagged WActivity, whatever type
							// convertToW assigned.
							w.setType(W.WType.WActivity);
							Log.v("whisperlog", "added w is " + w);
							data.add(w);
						}
					}
				}
			}

			// return data
			return data;
		}

		@Override
		protected void onPostExecute(List<W> result) {

			// The flag flips on the first completion even when the result is empty or null, so the
			// loader is hidden in every case.
			if (isFirstRefresh) {
				isFirstRefresh = !isFirstRefresh;
				mLoadingLayout.setVisibility(View.GONE);
				mPullToRefreshLayout.setVisibility(View.VISIBLE);
			}

			// Only a non-empty page changes the adapter and advances page; after an empty
			// load-more, page stays put and the next scroll retries the same page.
			if (result != null && result.size() >= 1) {
				if (isRefresh) {
					adapter.refreshNewItemsData((ArrayList<W>) result);
				} else {
					adapter.appendItemsData((ArrayList<W>) result);
				}

				page += 1;
				latestLastTime = System.currentTimeMillis();
			}
			// Both indicators are stopped on every completion, including empty ones, so further
			// pulls and load-mores stay possible.
			mPullToRefreshLayout.setRefreshComplete();
			mListView.onLoadMoreComplete();
		}

	}

	/**
	 * Action the redirect receiver answers to; senders must use this exact string.
	 */
	public final static String BIF_MINE_NEWS_REDIRECT = "mine_news_redirect";

	private BroadcastReceiver mRedirectReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BIF_MINE_NEWS_REDIRECT) == false) { // wrong action
				return;
			}
			// The "redirect" extra is a whisper id. The adapter is scanned in order and the first
			// item with that id gives the index. For example, id 42 found at position 5 opens the
			// detail at index 5.
			if (intent.hasExtra("redirect")) { // this intent has param
				int index = -1;
				try {
					int redirectId = intent.getIntExtra("redirect", 0);
					// find start index
					for (int i = 0; i < adapter.getCount(); i++) { // find the index in the adapter
						W whisper = (W) adapter.getItem(i);
						if (whisper.getId() == redirectId) {
							index = i;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// goto index W
				if (index > -1) {
					// Builds the same bundle as a row tap, using the index that was found.
					Bundle data = new Bundle();
					data.putSerializable("bundle_params_serializable_whisper_list", (Serializable) adapter.getAllData());
					data.putInt("bundle_params_list_position", index);
					data.putInt("bundle_params_page", page);
					data.putInt("bundle_params_whisper_type", W.WType.WPopular.ordinal());
					FragmentUtil.navigateToInNewActivity(getActivity(), new WDetailFragment(), data);
				}
			}
		}
	};

}
