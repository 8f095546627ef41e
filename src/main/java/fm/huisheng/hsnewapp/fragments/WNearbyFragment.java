/*
 * Shows nearby items in a two-column grid with pull-to-refresh and load-more, and fetches only
 * while a location fix is available. onResume adds the fragment to WLocation.ls and requests a
 * location. It then refreshes if the list is empty or the last fetch ended more than three minutes
 * ago, and gotLocation forces a refresh. FeedNearybyWTask posts the coordinates and page, converts
 * each entry with HSHelper.convertToW, and then replaces or extends nearby and updates nearbyPage
 * and nearbyLastTime. A tap passes the whole list, position and page to WDetailFragment in a new
 * activity.
 */
package fm.huisheng.hsnewapp.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.adapter.WGridAdapter;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WLocation;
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

public class WNearbyFragment extends Fragment implements OnRefreshListener, LoadMoreGridView.OnLoadMoreListener, WLocation.WLocationListener {

    private PullToRefreshLayout mPullToRefreshLayout;
    private LoadMoreGridView loadMoreGridView;
    private WGridAdapter whisperAdapter = null;
    /**
     * The list given both to the adapter and to the detail screen; it is null until the first task
     * starts.
     */
    private ArrayList<W> nearby = null;
    private FeedNearybyWTask mFeedTask = null;

    private int nearbyPage = 0;
    /**
     * Time in milliseconds at which the last fetch finished; at 0, the first resume always counts
     * as stale.
     */
    private long nearbyLastTime = 0;
    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.i("WNearbyFragment onCreateView()");
        View root = inflater.inflate(R.layout.fragment_nearby, null);

        loadMoreGridView = (LoadMoreGridView)root.findViewById(R.id.w_nearby_gv);
        // The pull-to-refresh layout comes from the LoadMoreGridView wrapper rather than from the
        // layout file.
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
        gridView.setSelector(R.color.Clear);
        gridView.setVerticalSpacing(0);
        gridView.setNumColumns(2);
        gridView.setFastScrollEnabled(false);
        gridView.setSmoothScrollbarEnabled(true);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        MyLog.i("WNearbyFragment onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        whisperAdapter = new WGridAdapter(getActivity());
        gridView.setAdapter(whisperAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openWhisper(i);
            }
        });
        loadMoreGridView.setOnLoadMoreListener(this);
    }

    @Override
    public void onResume() {

        MyLog.i("WNearbyFragment onResume()");

        super.onResume();
        // The contains check keeps the fragment from being added twice across resumes; onPause
        // removes it.
        if (!WLocation.ls.contains(this))
            WLocation.ls.add(this);

        WLocation.getLocation();
        // Both checks can fire on the same resume. An empty list starts a forced fetch; the stale
        // check (180000 ms, three minutes) then finds that task running and, not forced, does
        // nothing.
        if (nearby == null || nearby.isEmpty()) {
            launchTask(true, true);
        }
        if ((System.currentTimeMillis() - nearbyLastTime) > 180000) {
            launchTask(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WLocation.ls.remove(this);
        // Cancelling stops onPostExecute from running against a paused fragment.
        destoryTask();
    }

    @Override
    public void onRefreshStarted(View view) {
        // Cleared before the forced fetch, which fills it anew.
        if (nearby != null)
            nearby.clear();
        launchTask(true, true);
    }

    public void onLoadMore() {
        launchTask(false, false);
    }

    private void destoryTask() {
        if (mFeedTask != null) {
            if (mFeedTask.getStatus() == AsyncTask.Status.RUNNING)
                mFeedTask.cancel(true);
            mFeedTask = null;
        }
    }

    /**
     * When a running task is replaced, the new task is already running by the time of the PENDING
     * check below, so it is not executed twice.
     */
    private void launchTask(boolean refresh, boolean force) {
        if (mFeedTask == null || mFeedTask.getStatus() == AsyncTask.Status.FINISHED) {
            mFeedTask = new FeedNearybyWTask();
            mFeedTask.execute(refresh);
            return;
        }

        if (mFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (!force)
                return;
            mFeedTask.cancel(true);
            mFeedTask = new FeedNearybyWTask();
            mFeedTask.execute(refresh);
        }

        // Reached only when a task object exists but has not yet been started.
        if (mFeedTask.getStatus()==AsyncTask.Status.PENDING) {
            mFeedTask.execute(refresh);
        }

    }

    class FeedNearybyWTask extends AsyncTask<Boolean, Void, ArrayList<W>> {
        boolean isRefresh = false;

        @Override
        protected void onPreExecute() {
            // The list is made when missing; a refresh replaces it in onPostExecute, a load-more
            // appends to it there. nearbyPage is the last page loaded, 0 before the first.
            if (nearby == null)
                nearby = new ArrayList<>();
        }

        @Override
        protected ArrayList<W> doInBackground(Boolean... params) {
            // Read in the background, but onPostExecute runs after doInBackground returns, so it
            // sees the value set here.
            isRefresh = params[0] != null ? params[0].booleanValue() : false;
            ArrayList<W> got = new ArrayList<W>();
            // Without a location fix no request is made, and nothing is returned.
            if (WLocation.l != null) {
                String url = "https://api.example/api/whisper/nearby";
                String lat = String.valueOf(WLocation.l.getLatitude());
                String lng = String.valueOf(WLocation.l.getLongitude());
                Map<String,String> nearbyParams = new HashMap<String,String>();
                HSApplication app = HSApplication.getInstance();

                if (app.getDid() != null)
                    nearbyParams.put("did", app.getDid());

                if (app.getToken() != null)
                    nearbyParams.put("token", app.getToken());

                nearbyParams.put("devicetype", "1");
                // A refresh always asks for page 1; a load-more asks for the page after the last
                // one loaded. For example, nearbyPage 2 requests page 3.
                nearbyParams.put("page", "" + (isRefresh ? 1 : nearbyPage + 1));
                nearbyParams.put("lat", lat);
                nearbyParams.put("lng", lng);

                JSONObject result = HSRequest.dopost(null, url, nearbyParams);

                JSONArray _whisper = null;
                // A response without data.data is logged and yields an empty page.
                if (result != null) {
                    try {
                        _whisper = result.getJSONObject("data").getJSONArray("data");
                    } catch (JSONException e) {
                        Log.v("v", "not data in json result");
                    }
                }

                if (_whisper != null) {
                    // Entries that fail to read or that convert to null are skipped one by one;
                    // the rest of the page is still kept.
                    for (int index = 0; index< _whisper.length(); index++) {
                        JSONObject whisperJSON = null;
                        try {
                            whisperJSON = (JSONObject)_whisper.get(index);
                        } catch (JSONException e) {
                            continue;
                        }
                        W w = HSHelper.convertToW(whisperJSON);
                        if (w != null) {
                            w.setType(W.WType.WNearby);
                            Log.v("devlog", "added w is " + w);
                            got.add(w);
                        }
                    }
                }
            }
            // Returns just this page; onPostExecute adds it to the shared list on the UI thread
            // and hands the whole list to the adapter.
            return got;
        }

        protected void onPostExecute(ArrayList<W> result) {
            // A fetch that returned nothing leaves the list and the page counter as they are. A
            // refresh sets it to 1, so the next load-more requests page 2.
            if (result != null && !result.isEmpty()) {
                if (isRefresh) {
                    nearbyPage = 1;
                    nearby = new ArrayList<>();
                } else {
                    nearbyPage++;
                }
                nearby.addAll(result);
                whisperAdapter.refreshNewItemsData(nearby);
            }
            mPullToRefreshLayout.setRefreshComplete();
            loadMoreGridView.onLoadMoreComplete();
            // Set even when nothing came back, so an empty fetch also holds off the stale-time
            // refresh on resume for three minutes.
            nearbyLastTime = System.currentTimeMillis();
        }
    }

    /**
     * i is the grid position and indexes nearby, which the adapter shows. nearbyPage lets the
     * detail screen carry on paging from the same point.
     */
    public void openWhisper(int i) {
        Log.v("v", "openWhisper");

        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_params_serializable_whisper_list", nearby);
        bundle.putInt("bundle_params_list_position", i);
        bundle.putInt("bundle_params_page", nearbyPage);
        bundle.putInt("bundle_params_whisper_type", W.WType.WNearby.ordinal());

        FragmentUtil.navigateToInNewActivity(getActivity(), new WDetailFragment(), bundle);
    }

    @Override
    public void gotLocation(Location location) {
        // Forced, so a newly arrived location cancels any fetch in progress and reloads page 1
        // with the new coordinates.
        launchTask(true, true);
    }

    @Override
    public void noLocation() {
        // The toast is posted through runOnUiThread, which the Toast needs if this callback
        // arrives off the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "获取位置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
