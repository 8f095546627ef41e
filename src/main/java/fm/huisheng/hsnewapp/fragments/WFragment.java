/*
 * Shows a two-column grid of feed items (W entries and Topic entries) with pull-to-refresh,
 * load-more paging and a first-load placeholder, and leaves the request, cache key and request URL
 * to subclasses. Loading runs in the inner FeedWTask, submitted through XshTaskQueue. The task
 * reads a cached first page, fetches through feedShowData on the worker thread and writes the
 * cache back. It reports each result as a local broadcast whose action is built from the cache
 * key. The fragment's receiver is registered only from onResume to onPause; it applies those
 * broadcasts to the adapter, advances the page counter and settles the refresh and footer state.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.type.TypeReference;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.adapter.WAdapter;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.ui.LoadingFooterView;
import fm.huisheng.hsnewapp.ui.MyGridView;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.JSONUtil;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class WFragment extends Fragment implements OnRefreshListener, LoadMoreGridView.OnLoadMoreListener {
    /**
     * Equals 24*60*60*365*30 = 946,080,000, below Integer.MAX_VALUE, so the int product does not
     * overflow; it is the default third argument to KVCache.get through kvcacheTimeOut and the
     * fallback window for pages 1 to 5.
     */
    protected static final int CACHE_TIMEOUT_DURATION = 24 * 60 * 60 * 365 * 30;
    protected MyGridView mGridView;
    protected LoadMoreGridView mLoadMoreGridView;
    protected WAdapter mAdapter = null;
    private LocalBroadcastManager mLocalBroadcastManager;
    private String mRefreshIntentFilter;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Next page to load, starting at 1. The receiver advances it after each result broadcast that
     * carries data and has the increment flag set; FeedWTask.onPreExecute resets it to 1 when a
     * refresh starts.
     */
    private int mPage = 1;
    /**
     * Reset to 0 alongside mPage in FeedWTask.onPreExecute whenever a refresh starts.
     */
    protected long mTimestamp = 0L;

    /**
     * Added to the clicked grid position before the adapter lookup; positionPlusOne and
     * positionMinusOne let subclasses shift that mapping, e.g. an offset of 1 turns a click on
     * position 3 into adapter item 4.
     */
    private int mPositionOffset = 0;

    /**
     * True until the first feed result arrives; while true, a starting refresh swaps the grid for
     * the loading layout. The switch-browse-mode broadcast sets it again.
     */
    private boolean isFirstRefresh = true;
    protected boolean hasMoreData = true;

    protected LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    protected void setCurrentPage(int page) {
        mPage = page;
    }

    protected int getCurrentPage() {
        return mPage;
    }

    protected void positionPlusOne() {
        mPositionOffset++;
    }

    protected void positionMinusOne() {
        mPositionOffset--;
    }


    private LinearLayout mLoadingLayout;
    private FrameLayout mLayoutTips;
    private W.WType mWType = W.WType.WCOMMON;
    protected ImageView mCreateBtn;
    /**
     * Set once the first load has been launched and never cleared here, so later resumes do not
     * start a fresh load on their own.
     */
    private boolean isInit = false;

    public WFragment() {
    }

    public W.WType getWType() {
        return mWType;
    }

    public void setWType(W.WType type) {
        mWType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not resolved against
        // container.
        View root = inflater.inflate(R.layout.fragment_w, null);
        mLoadMoreGridView = (LoadMoreGridView) root.findViewById(R.id.w_gv);
        mLoadingLayout = (LinearLayout) root.findViewById(R.id.loading_view);
        mLayoutTips = (FrameLayout) root.findViewById(R.id.layout_tips);
        mCreateBtn = (ImageView) root.findViewById(R.id.w_cbar);
        // All grid setup works on the inner grid that LoadMoreGridView wraps: two columns, a clear
        // selector, and no fading edge, scrollbar or fast scroll.
        mGridView = mLoadMoreGridView.getGridView();
        mGridView.setVerticalFadingEdgeEnabled(false);
        mGridView.setVerticalScrollBarEnabled(false);
        mGridView.setClipChildren(false);
        mGridView.setClipToPadding(false);
        mGridView.setSelector(R.color.Clear);
        mGridView.setNumColumns(2);
        mGridView.setFastScrollEnabled(false);
        mGridView.setSmoothScrollbarEnabled(true);
        return root;
    }

    private View mHeadView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses supply an optional header through generateHeader; it is added here, before
        // onActivityCreated sets the adapter.
        mHeadView = generateHeader();
        if (mHeadView != null) {
            mGridView.addHeaderView(mHeadView);
        }
        mPullToRefreshLayout = mLoadMoreGridView.getPullToRefreshLayout();
        ActionBarPullToRefresh.SetupWizard wizard = ActionBarPullToRefresh.from(getActivity())
                .options(new Options.Builder().scrollDistance(0.3f).build()).allChildrenArePullable()
                .listener(this);
        // The header is excluded from the pullable children, so a drag on it does not start a
        // refresh.
        if (mHeadView != null) {
            wizard.theseChildrenAreCannotPullable(new View[]{mHeadView});
        }
        wizard.setup(mPullToRefreshLayout);
    }

    protected View generateHeader() {
        return null;
    }

    protected void hideTipLayout() {
        mLayoutTips.setVisibility(View.GONE);
    }

    /**
     * Replaces any earlier tip content with the given layout, filling the tip frame;
     * FeedWTask.onPreExecute hides it again when the next load starts.
     */
    protected void showTipLayout(int layoutResID) {
        mLayoutTips.setVisibility(View.VISIBLE);
        View inflateView = LayoutInflater.from(getActivity()).inflate(layoutResID, null);
        mLayoutTips.removeAllViews();
        mLayoutTips.addView(inflateView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mAdapter stays null until the activity is created; the browse-mode branch of the
        // receiver checks for that.
        mAdapter = new WAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is shifted by mPositionOffset before lookup. A W item is
                // counted in statistics and opened in the detail screen; any other item is cast to
                // Topic and opened in its own activity.
                ShowData showData = mAdapter.getItem(mPositionOffset + position);
                if (showData instanceof W) {
                    Statistics.NumStat.eventWClick(((W) showData).getId());
                    openWhisper((W) showData);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_params_topic", (Topic) showData);
                    FragmentUtil.navigateToInNewActivity(getActivity(), new TopicFragment(), bundle);
                }

            }
        });
        mLoadMoreGridView.setOnLoadMoreListener(this);
    }

    /**
     * Hook for extra broadcast actions; returning null adds none. Actions added here that the
     * receiver does not handle itself fall through to onParentReceive.
     */
    protected List<String> addIntentFiltersToReciver() {
        return null;
    }

    protected void onParentReceive(Context context, Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each subclass's result broadcasts are told apart by its cache key, so a key of "hot"
        // gives the action "update_w_hot". getKVCacheKey must therefore answer during onCreate,
        // before any view exists.
        mRefreshIntentFilter = FeedWTask.BIF_UPDATE_W + getKVCacheKey();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(mRefreshIntentFilter);
        intentFilter.addAction(BIF_W_FRAGMENT_CHECK_REFRESH_STATE);
        intentFilter.addAction(BIF_W_FRAGMENT_SWITCH_BROWSE_MODE);
        List<String> filters = addIntentFiltersToReciver();
        if (filters != null) {
            for (String filter : filters) {
                intentFilter.addAction(filter);
            }
        }
        // A copy of the built filter is registered; onPause unregisters the same receiver.
        mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter(intentFilter));
        // The initial load runs once per fragment instance, not on every resume. A task that
        // onPause cancelled runs again.
        if (!isInit) {
            launchTask(true, false);
            isInit = true;
        } else if (mPausedTask != null) {
            launchTask(mPausedTask.isRefresh, false);
        }
        // Cleared so the same paused task is not relaunched on a later resume.
        mPausedTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The task is cancelled before the receiver is removed. Results are only received between
        // onResume and onPause, so a running task is kept for onResume to start again.
        if (mFeedTask != null && mFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
            mPausedTask = mFeedTask;
        }
        destoryTask();
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Feed results: the wrapper always travels in INTENT_PARAMS_WHISPERS, the refresh flag
            // chooses replace versus append, and the increment flag (default true) decides whether
            // mPage advances.
            if (intent.getAction().equals(mRefreshIntentFilter)) {
                PostResult resultWrapper = (PostResult) intent.getSerializableExtra(FeedWTask.INTENT_PARAMS_WHISPERS);
                ArrayList<ShowData> result = (ArrayList<ShowData>) resultWrapper.getResultData();
                boolean isRefresh = intent.getBooleanExtra(FeedWTask.INTENT_PARAMS_NEED_REFRESH, false);
                boolean incrementPage = intent.getBooleanExtra(FeedWTask.INTENT_PARAMS_INCREMENT_PAGE, true);
                // loading status: 1 normal, 2 no more data, 3 network error
                if (resultWrapper.isNetworkError()) {
                    mAdapter.setmLoadingStatus(LoadingFooterView.BADNETWORK);
                } else {
                    // A known error keeps the footer in LOADING so load-more can retry; only an
                    // error-free empty result marks NOMORE, which stops onLoadMore. A result from
                    // onCancelled has the network flag and no data, so it sets BADNETWORK and
                    // leaves the adapter and mPage alone.
                    if (resultWrapper.isKnowError() || result.size() != 0) {
                        mAdapter.setmLoadingStatus(LoadingFooterView.LOADING);
                    } else {
                        mAdapter.setmLoadingStatus(LoadingFooterView.NOMORE);
                    }
                }
                // Example: a refresh with page 1 cached first receives the cache with increment
                // false, so mPage stays 1, then receives the fetched page with increment true, so
                // mPage becomes 2.
                if (result != null) {
                    if (isRefresh) {
                        mAdapter.refreshNewItemsData(result);
                    } else {
                        mAdapter.appendItemsData(result);
                    }
                    if (incrementPage) {
                        mPage++;
                    }
                }
                // Cleared after the first result, so later refreshes keep the grid visible.
                if (isFirstRefresh) {
                    isFirstRefresh = isFirstRefresh ? false : true;
                }
                // Every feed result, with or without data, ends the pull indicator, hides the
                // loading layout and completes the load-more step.
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
                if (mLoadingLayout != null) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                if (mLoadMoreGridView != null) {
                    mLoadMoreGridView.setVisibility(View.VISIBLE);
                    mLoadMoreGridView.onLoadMoreComplete();
                }
            } else if (intent.getAction().equals(BIF_W_FRAGMENT_CHECK_REFRESH_STATE)) {
                // Syncs the pull indicator with whether this fragment's task is still running.
                if (mFeedTask != null && mFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mPullToRefreshLayout.setRefreshing(true);
                } else {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            } else if (intent.getAction().equals(BIF_W_FRAGMENT_SWITCH_BROWSE_MODE)) {
                // Forces a fresh page-1 load shown behind the loading layout again; skipped before
                // onActivityCreated has built the adapter.
                if (mAdapter != null) {
                    isFirstRefresh = true;
                    launchTask(true, true);
                }
            } else {
                // Subclass actions from addIntentFiltersToReciver end up here.
                onParentReceive(context, intent);
            }
        }
    };

    /**
     * Opens the {@link WDetailFragment} for the given whisper.
     */
    public void openWhisper(W w) {
        // Only W items are passed and topics are left out, so the position is the whisper's index
        // in this filtered list, not its adapter index; indexOf gives -1 if no element equals w.
        List<W> datas = new ArrayList<>();
        for (ShowData showData : mAdapter.getAllData()) {
            if (showData instanceof W) {
                datas.add((W) showData);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_params_serializable_whisper_list", (Serializable) datas);
        bundle.putInt("bundle_params_list_position", datas.indexOf(w));
        // Page, type, URL and params let the detail screen keep paging the same feed. mPage is the
        // next page to load; the detail screen takes the last page loaded.
        bundle.putInt("bundle_params_page", mPage - 1);
        // The type is passed as its ordinal, so the detail screen must decode it against the same
        // W.WType order.
        bundle.putInt("bundle_params_whisper_type", mWType.ordinal());
        bundle.putString("bundle_params_request_url", getRequestUrl());
        bundle.putSerializable("bundle_params_request_params", getRequestParams());
        FragmentUtil.navigateToInNewActivity(getActivity(), new WDetailFragment(), bundle);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Resetting the footer to LOADING re-enables onLoadMore after a NOMORE page; force
        // replaces a running task with this refresh.
        mAdapter.setmLoadingStatus(LoadingFooterView.LOADING);
        launchTask(true, true);
    }

    @Override
    public void onLoadMore() {
        // Once a result has set NOMORE, further scrolls only log until a refresh resets the
        // status.
        if (mAdapter.getmLoadingStatus() != LoadingFooterView.NOMORE) {
            MyLog.i("w load more : " + mPage);
            launchTask(false, false);
        } else {
            MyLog.i("w page no more data. the last page is : " + mPage);
        }
    }

    /**
     * Current task; launchTask rebuilds it when none exists or the last one finished.
     */
    private FeedWTask mFeedTask = null;
    /**
     * Task that was running when onPause cancelled it; onResume relaunches its refresh mode and
     * then clears this field.
     */
    private FeedWTask mPausedTask = null;

    private void destoryTask() {
        if (mFeedTask != null) {
            // cancel(true) may interrupt the worker thread, and the task's onCancelled then sends
            // a network-error result. Clearing the field makes the next launchTask build a new
            // task, since a cancelled AsyncTask cannot execute again.
            if (mFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
                mFeedTask.cancel(true);
            }
            mFeedTask = null;
        }
    }

    public void launchTask(boolean refresh, boolean force) {
        // An AsyncTask can execute only once, so a new one is built only when none exists, the
        // last one finished, or force replaces a running one (the queue cancels it for this
        // refresh). Otherwise the pending or running task is handed to the queue again with its
        // own refresh flag, and the refresh argument here is not applied to it.
        if (mFeedTask == null || mFeedTask.getStatus() == AsyncTask.Status.FINISHED
                || force && mFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFeedTask = new FeedWTask(refresh);
        }
        // The queue receives the task under its request key: the subclass's unique key, or else
        // the request URL.
        XshTaskQueue.getInstance().submit(mFeedTask.getRequestKey(), mFeedTask, refresh);
    }

    /**
     * Makes the create button found in onCreateView visible and installs the subclass's click
     * handler on it.
     */
    protected void showCreateBtnWithListener(View.OnClickListener onClickListener) {
        mCreateBtn.setVisibility(View.VISIBLE);
        mCreateBtn.setOnClickListener(onClickListener);
    }

    /**
     * One feed load for one page. Every outcome leaves as a broadcast on mRefreshIntentFilter
     * rather than a direct callback, so results reach the fragment only while its receiver is
     * registered.
     */
    class FeedWTask extends XshTaskQueue.ApiAsyncTask {
        /**
         * Prefix of the result action; onCreate appends the cache key.
         */
        public static final String BIF_UPDATE_W = "update_w_";
        public static final String INTENT_PARAMS_WHISPERS = "intent_params_whispers";
        public static final String INTENT_PARAMS_NEED_REFRESH = "intent_params_need_refresh";
        public static final String INTENT_PARAMS_INCREMENT_PAGE = "intent_params_increment_page";
        /**
         * Whether this load replaces the grid from page 1 or appends the next page; fixed at
         * construction.
         */
        boolean isRefresh = false;
        boolean needRefresh = true;

        public FeedWTask(boolean refresh) {
            super();
            isRefresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideTipLayout();
            // A refresh restarts paging here, on the main thread before doInBackground reads
            // getCurrentPage, so a refresh always loads page 1.
            if (isRefresh) {
                mPage = 1;
                mTimestamp = 0;
                if (isFirstRefresh) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mLoadMoreGridView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still reports, as a network error with no data, so the refresh
            // indicator and footer are settled; the receiver does not advance the page because the
            // data is null.
            Intent intent = new Intent(mRefreshIntentFilter);
            PostResult result = new PostResult();
            result.setNetworkError(true);
            intent.putExtra(INTENT_PARAMS_WHISPERS, result);
            intent.putExtra(INTENT_PARAMS_NEED_REFRESH, isRefresh);
            intent.putExtra(INTENT_PARAMS_INCREMENT_PAGE, true);
            mLocalBroadcastManager.sendBroadcast(intent);
            super.onCancelled();
        }

        @Override
        protected PostResult doInBackground(Void... params) {
            PostResult resultWrapper = new PostResult();
            List<ShowData> result = null;
            String cacheValue;
            String cacheValueTp;
            // Only page 1 has a cache read ahead of the request. Keys join the cache key, "p" or
            // "tp" and the page, e.g. "hotp1" for the W list and "hottp1" for topics, read with
            // the subclass's kvcacheTimeOut window.
            if (getCurrentPage() == 1) {
                cacheValue = KVCache.getInstance().get(getKVCacheKey() + "p" + getCurrentPage(), null, kvcacheTimeOut());
                cacheValueTp = KVCache.getInstance().get(getKVCacheKey() + "tp" + getCurrentPage(), null, kvcacheTimeOut());
                //check local data
                if (cacheValue != null && !cacheValue.equals("")) {
                    result = (List) JSONUtil.optObject(cacheValue, new TypeReference<List<W>>() {
                    });
                }
                if (cacheValueTp != null && !cacheValueTp.equals("")) {
                    //cache local topic
                    List<Topic> topics = JSONUtil.optObject(cacheValueTp, new TypeReference<List<Topic>>() {
                    });
                    Collections.sort(topics, new Comparator<Topic>() {
                        @Override
                        public int compare(Topic lhs, Topic rhs) {
                            return lhs.getPosition() < rhs.getPosition() ? -1 : 1;
                        }
                    });
                    for (Topic topic : topics) {
                        // Topics are sorted by ascending position first, so each insert lands at
                        // its stored index after the earlier inserts have shifted the list. A
                        // position past the list's end puts the topic at the end. The
                        // comparator never returns 0, so topics with equal positions keep no fixed
                        // order.
                        result.add(Math.min(topic.getPosition(), result.size()), topic);
                    }
                }
            }

            // Cached items are broadcast at once with increment false, so the grid fills from the
            // cache before any request without moving mPage.
            if (result != null && !result.isEmpty()) {
                resultWrapper.setResultData((ArrayList<ShowData>) result);
                Intent intent = new Intent(mRefreshIntentFilter);
                intent.putExtra(INTENT_PARAMS_WHISPERS, resultWrapper);
                intent.putExtra(INTENT_PARAMS_NEED_REFRESH, isRefresh);
                intent.putExtra(INTENT_PARAMS_INCREMENT_PAGE, false);
                mLocalBroadcastManager.sendBroadcast(intent);
                // Only a refresh goes on to the network here; a non-refresh pass on page 1 returns
                // the cached list, which onPostExecute broadcasts again, this time advancing the
                // page.
                if (isRefresh) {
                    //have local data, then request back.
                    resultWrapper = feedShowData();
                    result = (List) resultWrapper.getResultData();
                    // A non-empty fetch is split back into W and Topic lists and stored under the
                    // page's two keys; items of any other type are not stored.
                    if (result != null && !result.isEmpty()) {
                        List<W> caches = new ArrayList<>();
                        List<Topic> topics = new ArrayList<>();
                        for (ShowData data : result) {
                            if (data instanceof W) {
                                caches.add((W) data);
                            } else if (data instanceof Topic) {
                                topics.add((Topic) data);
                            }
                        }
                        KVCache.getInstance().set(getKVCacheKey() + "p" + getCurrentPage(), JSONUtil.toString(caches));
                        KVCache.getInstance().set(getKVCacheKey() + "tp" + getCurrentPage(), JSONUtil.toString(topics));
                    } else {
                        //if there is none data before we got back data,
                        // we should use the local data.
                        cacheValue = KVCache.getInstance().get(getKVCacheKey() + "p" + getCurrentPage(), null, 30 * 24 * 60 * 60);
                        cacheValueTp = KVCache.getInstance().get(getKVCacheKey() + "tp" + getCurrentPage(), null, 30 * 24 * 60 * 60);
                        // An empty fetch falls back to the stored page read with a 30*24*60*60 =
                        // 2,592,000 window. The wrapper keeps the fetch's error flags, so the
                        // receiver can show cached data with a bad-network footer.
                        if (cacheValue != null) {
                            result = (List) JSONUtil.optObject(cacheValue, new TypeReference<List<W>>() {
                            });
                        }
                        if (cacheValueTp != null && !cacheValueTp.equals("")) {
                            //cache local topic
                            List<Topic> topics = JSONUtil.optObject(cacheValueTp, new TypeReference<List<Topic>>() {
                            });
                            Collections.sort(topics, new Comparator<Topic>() {
                                @Override
                                public int compare(Topic lhs, Topic rhs) {
                                    return lhs.getPosition() < rhs.getPosition() ? -1 : 1;
                                }
                            });
                            for (Topic topic : topics) {
                                result.add(Math.min(topic.getPosition(), result.size()), topic);
                            }
                        }
                    }
                }
            } else {
                //if there is none local data,
                // then request back
                resultWrapper = feedShowData();
                result = (List) resultWrapper.getResultData();
                // Only pages 1 through 5 are written to or read back from the cache; a fetch for
                // page 6 onward is returned as it came.
                if (getCurrentPage() <= 5) {
                    if (result != null && !result.isEmpty()) {
                        List<W> caches = new ArrayList<>();
                        List<Topic> topics = new ArrayList<>();
                        for (ShowData data : result) {
                            if (data instanceof W) {
                                caches.add((W) data);
                            } else if (data instanceof Topic) {
                                topics.add((Topic) data);
                            }
                        }

                        KVCache.getInstance().set(getKVCacheKey() + "p" + getCurrentPage(), JSONUtil.toString(caches));
                        KVCache.getInstance().set(getKVCacheKey() + "tp" + getCurrentPage(), JSONUtil.toString(topics));
                    } else {
                        //if there is none data before we got back data,
                        // we should use the local data.
                        cacheValue = KVCache.getInstance().get(getKVCacheKey() + "p" + getCurrentPage(), null, CACHE_TIMEOUT_DURATION);
                        cacheValueTp = KVCache.getInstance().get(getKVCacheKey() + "tp" + getCurrentPage(), null, CACHE_TIMEOUT_DURATION);
                        // This fallback reads with the long CACHE_TIMEOUT_DURATION window instead
                        // of the 2,592,000 window used in the refresh path.
                        if (cacheValue != null) {
                            result = (List) JSONUtil.optObject(cacheValue, new TypeReference<List<W>>() {
                            });
                        }
                        if (cacheValueTp != null && !cacheValueTp.equals("")) {
                            //cache local topic
                            List<Topic> topics = JSONUtil.optObject(cacheValueTp, new TypeReference<List<Topic>>() {
                            });
                            Collections.sort(topics, new Comparator<Topic>() {
                                @Override
                                public int compare(Topic lhs, Topic rhs) {
                                    return lhs.getPosition() < rhs.getPosition() ? -1 : 1;
                                }
                            });
                            for (Topic topic : topics) {
                                result.add(Math.min(topic.getPosition(), result.size()), topic);
                            }
                        }
                    }
                }
            }
            // The wrapper from feedShowData keeps its error flags, but its data is replaced by
            // result, which may be the cached fallback or null.
            resultWrapper.setResultData((ArrayList<ShowData>) result);
            return resultWrapper;
        }

        @Override
        protected void onPostExecute(PostResult result) {
            // The feedNothing hook runs on the main thread for a null or empty list, before the
            // result is broadcast.
            if (result.getResultData() == null || ((ArrayList) result.getResultData()).isEmpty()) {
                feedNothing();
            }
            Intent intent = new Intent(mRefreshIntentFilter);
            intent.putExtra(INTENT_PARAMS_WHISPERS, result);
            intent.putExtra(INTENT_PARAMS_NEED_REFRESH, isRefresh);
            // The final result always carries increment true, so the receiver advances mPage
            // whenever data is present.
            intent.putExtra(INTENT_PARAMS_INCREMENT_PAGE, true);
            mLocalBroadcastManager.sendBroadcast(intent);
            super.onPostExecute(result);
        }

        @Override
        public String getRequestKey() {
            // Identifies the task to XshTaskQueue; subclasses that return no unique key are keyed
            // by their request URL.
            return getRequestUniqueKey() != null ? getRequestUniqueKey() : getRequestUrl();
        }

    }

    protected String getRequestUniqueKey() {
        return null;
    }

    protected void feedNothing() {
    }

    /**
     * Window passed with the page-1 cache reads made before the request; subclasses may override
     * it.
     */
    protected int kvcacheTimeOut() {
        return CACHE_TIMEOUT_DURATION;
    }

    /**
     * Called from doInBackground on the worker thread; getCurrentPage gives the page to fetch.
     */
    protected abstract PostResult feedShowData();

    /**
     * Prefix for the cache keys and the result broadcast action, first read in onCreate.
     */
    protected abstract String getKVCacheKey();

    /**
     * Also the fallback request key, and passed to the detail screen with the request params.
     */
    protected abstract String getRequestUrl();

    /**
     * Passed to the detail screen with the page and URL so it can keep paging the same feed.
     */
    protected abstract HashMap<String, Object> getRequestParams();

    /**
     * Actions the receiver handles for every subclass, alongside its own result action.
     */
    public static final String BIF_W_FRAGMENT_SWITCH_BROWSE_MODE = "w_fragment_switch_browse_mode";
    public static final String BIF_W_FRAGMENT_CHECK_REFRESH_STATE = "w_fragment_check_refresh_state";

}
