/*
 * Shows the latest posts in a two-column pull-to-refresh grid with load-more paging, driven by a
 * single AsyncTask. Pull-to-refresh, load-more and onResume all go through launchTask, which
 * decides whether to start, restart or leave the current FeedRecentWTask. The task fetches one
 * page in the background and merges it into latest on the UI thread. It then advances latestPage
 * and stamps latestLastTime. latest and latestPage are also handed to the detail screen when an
 * item is tapped.
 */
package fm.huisheng.hsnewapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.adapter.WGridAdapter;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class WRecentFragment extends Fragment implements OnRefreshListener ,LoadMoreGridView.OnLoadMoreListener  {

    private PullToRefreshLayout mPullToRefreshLayout;
    private LoadMoreGridView loadMoreGridView;
    private GridView gridView;
    private WGridAdapter gridAdapter = null;
    /**
     * Accumulated items across pages; null until the first task runs, and replaced with a new list
     * on each successful refresh.
     */
    private ArrayList<W> latest = null;
    /**
     * Last page successfully merged; load-more requests latestPage + 1.
     */
    private int latestPage = 0;
    /**
     * Time of the last completed fetch, whether or not it returned items; 0 means no fetch yet,
     * which makes the first resume count as stale.
     */
    private long latestLastTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rencent, null);
        loadMoreGridView = (LoadMoreGridView) root.findViewById(R.id.w_recent_gv);
        // Pull-to-refresh is set up on the layout supplied by LoadMoreGridView, so refresh and
        // load-more share that one view.
        mPullToRefreshLayout = loadMoreGridView.getPullToRefreshLayout();
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        gridView = loadMoreGridView.getGridView();
        gridView.setPadding(0, 0, 0, 20);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setClipChildren(false);
        gridView.setClipToPadding(false);
        gridView.setSelector(R.color.Clear );
        gridView.setVerticalSpacing(0);
        gridView.setNumColumns(2);
        gridView.setFastScrollEnabled(false);
        gridView.setSmoothScrollbarEnabled(true);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        MyLog.i("WRecentFragment onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        gridAdapter = new WGridAdapter(getActivity());
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openWhisper(position);
            }
        });
        loadMoreGridView.setOnLoadMoreListener(this);
    }

    @Override
    public void onResume() {
        MyLog.i("WRecentFragment onResume()");
        super.onResume();

        // With latest empty, the refresh is forced. On a first resume the stale check below then
        // calls launchTask(true, false), which returns because the task is already running.
        if(latest == null || latest.isEmpty())
            launchTask(true, true);

        // Refreshes without forcing when the last fetch was over 180000 ms (three minutes) ago, so
        // a fetch already in progress is left alone.
        if(System.currentTimeMillis() - latestLastTime > 3 * 60 * 1000)
            launchTask(true, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels any fetch in flight so it does not post results to a paused fragment.
        destoryTask();
    }

    public void openWhisper(int position) {
        Log.v("v","openWhisper");
        Bundle bundle = new Bundle();
        // Passes the whole accumulated list and the current page, so the detail screen can page
        // through the same items.
        bundle.putSerializable("bundle_params_serializable_whisper_list", latest);
        bundle.putInt("bundle_params_list_position", position);
        bundle.putInt("bundle_params_page", latestPage);
        bundle.putInt("bundle_params_whisper_type", W.WType.WCOMMON.ordinal());
        FragmentUtil.navigateToInNewActivity(getActivity(), new WDetailFragment(), bundle);
    }

    @Override
    public void onRefreshStarted(View view) {
        // The list is cleared before the forced refresh, so the grid's data is empty until the new
        // page arrives.
        if(latest!=null)
        latest.clear();
        launchTask(true, true);
    }

    @Override
    public void onLoadMore() {
        launchTask(false, false);
    }

    private FeedRecentWTask mFeedTask = null;

    private void destoryTask() {
        if (mFeedTask != null) {
            // Only a running task is cancelled; a finished or pending one is just dropped.
            if(mFeedTask.getStatus() == AsyncTask.Status.RUNNING)
                mFeedTask.cancel(true);
            mFeedTask = null;
        }
    }

    /**
     * refresh chooses page 1 versus the next page. force decides whether a running fetch is
     * cancelled and restarted (true) or left to finish with this call ignored (false).
     */
    private void launchTask(boolean refresh, boolean force) {
        // An AsyncTask can run only once, so a new one is made whenever none exists or the last
        // one finished.
        if (mFeedTask == null || mFeedTask.getStatus() == AsyncTask.Status.FINISHED) {
            mFeedTask = new FeedRecentWTask();
            mFeedTask.execute(refresh);
            return;
        }

        if (mFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (!force) {
                return;
            }
            // Cancelling and replacing the task means the old task's onPostExecute does not run,
            // so its page is not merged.
            mFeedTask.cancel(true);
            mFeedTask = new FeedRecentWTask();
            mFeedTask.execute(refresh);
        }

        // After the branches above the task is usually already running; this runs only for a task
        // still pending.
        if (mFeedTask.getStatus() == AsyncTask.Status.PENDING) {
            mFeedTask.execute(refresh);
        }
    }

    class FeedRecentWTask extends AsyncTask<Boolean, Void, ArrayList<W>> {
        /**
         * Stored from the execute argument so onPostExecute, on the UI thread, knows whether to
         * reset or append.
         */
        boolean isRefresh = false;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch, so latest is non-null by the time
            // onPostExecute appends to it.
            if (latest == null) {
                latest = new ArrayList<W>();
            }
        }

        @Override
        protected ArrayList<W> doInBackground(Boolean... refresh) {
            // A null argument counts as not refreshing.
            isRefresh = (refresh[0] != null && refresh[0] ? true : false);
            ArrayList<W> got = new ArrayList<W>();

            String url = "https://whisperapp.example/api/whisper/latest";
            Map<String, String> params = new HashMap<>();
            HSApplication app = HSApplication.getInstance();
            if ( app.getDid() != null)
                params.put("did", app.getDid());
            if ( app.getToken() != null)
                params.put("token", app.getToken());
            params.put("devicetype", "1");
            // Example: with latestPage 2, a refresh asks for page 1 and a load-more asks for page
            // 3.
            params.put("page", "" + (isRefresh ? 1 : latestPage + 1));

            JSONObject json = HSRequest.dopost(null, url, params);
            JSONArray arr = null;
            if (json != null) {
                try {
                    // A response without a data object holding a data array yields no items, and
                    // onPostExecute then leaves the list and page unchanged.
                    arr = json.getJSONObject("data").getJSONArray("data");
                } catch (JSONException e) {
                    Log.v("v", "not data in json result");
                }
            }
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject whisperJson;
                    try {
                        whisperJson = (JSONObject) arr.get(i);
                    } catch (JSONException e) {
                        continue;
                    }

                    W w = HSHelper.convertToW(whisperJson);
                    if (w != null) {
                        // Every item is tagged WLatest, whatever type convertToW gave it.
                        w.setType(W.WType.WLatest);
                        Log.v("feed","added w is " + w);
                        got.add(w);
                    }
                }
            }
            return got;
        }

        @Override
        protected void onPostExecute(ArrayList<W> result) {
            // An empty page changes neither latestPage nor latest, so the next load-more asks for
            // the same page again.
            if (result != null && !result.isEmpty()) {
                if (isRefresh) {
                    // A successful refresh restarts paging: latestPage becomes 1 and the list
                    // holds only this page.
                    latestPage = 1;
                    latest = new ArrayList<W>();
                } else {
                    latestPage++;
                }
                latest.addAll(result);
                gridAdapter.refreshNewItemsData(latest);
            }

            // Both spinners are reset and the timestamp is updated even when nothing was returned,
            // so an empty fetch still restarts the three-minute window.
            mPullToRefreshLayout.setRefreshComplete();
            loadMoreGridView.onLoadMoreComplete();
            latestLastTime = System.currentTimeMillis();
        }
    }
 }
