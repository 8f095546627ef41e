/*
 * Shows a discovery screen: a pull-to-refresh list of topics that loads page by page, with a
 * header grid of category buttons. When the activity is created, one background task loads the
 * categories and another loads the first page of topics. Each task reads a key-value cache first,
 * then falls back to the network, and if the network returns nothing it re-reads an older cache
 * entry. The category task's completion adds the header, if any, and only then attaches the
 * adapter. The page counter is shared by the UI thread and the topic task; it resets on refresh
 * and advances only when a page returns items.
 */
package fm.huisheng.hsnewapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.adapter.DiscoverTopicAdapter;
import fm.huisheng.hsnewapp.api.ApiResponse;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.Category;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.JSONUtil;
import fm.huisheng.hsnewapp.util.MyLog;
import fm.huisheng.hsnewapp.widget.LoadMoreListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements both listeners so that a pull gesture and reaching the list's end both go through
 * launchFeedTopicTask.
 */
public class WDiscoverFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener, OnRefreshListener {
    /**
     * The single topic task currently tracked; launchFeedTopicTask checks its status before
     * starting another.
     */
    private FeedTopicTask mFeedTopicTask;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Next 1-based page to request. It is written on the UI thread in onPreExecute and
     * onPostExecute and read by the background thread in doInBackground and feedShowData.
     */
    private int mTopicPage = 1;
    private DiscoverTopicAdapter adapter;
    /**
     * Set only from a non-empty category result, and passed whole to CategoryFragment when a cell
     * is clicked.
     */
    private List<Category> categories;
    private LoadMoreListView loadMoreListView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        loadMoreListView = (LoadMoreListView) view.findViewById(R.id.w_discover_lv);
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // The 0.28 scroll distance sets how far the user must pull before onRefreshStarted fires.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .options(new Options.Builder().scrollDistance(0.28f).build())
                .listener(this)
                .setup(mPullToRefreshLayout);

        // The bottom padding of 20 combines with setClipToPadding(false) so the rows scroll
        // through the padding instead of being cut off above it.
        loadMoreListView.setPadding(0, 0, 0, 20);
        loadMoreListView.setVerticalFadingEdgeEnabled(false); // 去掉上下阴影
        loadMoreListView.setVerticalScrollBarEnabled(false); // 去掉滚动条
        loadMoreListView.setClipChildren(false);
        loadMoreListView.setClipToPadding(false);
        loadMoreListView.setSelector(R.color.Clear);
        loadMoreListView.setFastScrollEnabled(false);
        loadMoreListView.setSmoothScrollbarEnabled(true);
        loadMoreListView.setOnLoadMoreListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Creating the adapter after starting the tasks is still in time: both onPostExecute
        // methods run on the UI thread, so neither can run before this method returns.
        FeedCategoryTask feedCategoryTask = new FeedCategoryTask();
        feedCategoryTask.execute();
        launchFeedTopicTask(true, false);
        adapter = new DiscoverTopicAdapter(getActivity());
    }

    /**
     * Called only when the category task finishes, whether or not categories arrived, so the list
     * has no adapter until then. Topic results delivered earlier still go into the adapter and
     * appear once it is attached.
     */
    private void initViews() {
        loadMoreListView.setAdapter(adapter);
    }

    /**
     * 生成分类头部视图, 每行三个分类
     */

    private View generateCategoryLayout(List<Category> categories) {
        // The only caller passes a non-empty list, so this null branch is a guard. An empty list
        // would produce an empty container.
        if (categories == null) {
            return null;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        LinearLayout ll = new LinearLayout(getActivity());
        ll.setPadding(8,20,8,8);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout rowView = new LinearLayout(getActivity());
        // A width of 0 with weight 1 makes the cells in a row share its width equally. A short
        // last row stretches its cells; with 7 categories, the seventh cell fills its row alone.
        LinearLayout.LayoutParams rowViewlp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rowViewlp.setMargins(8, 8 , 8 , 8);
        rowViewlp.gravity = Gravity.CENTER_HORIZONTAL;

        // Cells are added to the current row, and each full row of three is attached. With 6
        // categories, rows attach at i = 2 and i = 5, and the break at i = 5 avoids starting an
        // empty row. A last row of one or two cells is attached after the loop.
        for (int i = 0; i < categories.size(); i++){
            Category cat = categories.get(i);
            // The logo URL is stored without an extension, and ".png" is appended here.
            rowView.addView(generateCategoryCell(i, cat.getId(), cat.getLogo_url() + ".png", cat.getName()), rowViewlp);
            if ((i + 1) % 3 == 0) {
                ll.addView(rowView, lp);
                if((i + 1) == categories.size()){
                    break;
                }
                rowView = new LinearLayout(getActivity());
            }
        }
        // For 7 categories, 7 % 3 = 1, so the row holding only cell i = 6 is attached here. For 6
        // categories it was already attached inside the loop.
        if (categories.size() % 3 != 0) {
            ll.addView(rowView, lp);
        }


        return ll;
    }

    private View generateCategoryCell(int position, final Integer id, String igUrl, String text) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(4, 20, 4, 20);
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_style_cate));
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ImageView ig = new ImageView(getActivity());
        // Loading is handed to the application's shared imageLoader with the target view.
        HSApplication.getInstance().imageLoader.displayImage(igUrl, ig);
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        ll.addView(ig, lp);
        ll.addView(tv, lp);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The id is unboxed here, so it must not be null.
                bundle.putInt("bundle_params_category_id", id);
                bundle.putSerializable("bundle_params_categories", (Serializable) categories);

              FragmentUtil.navigateToInNewActivity(getActivity(), new CategoryFragment(), bundle);
            }
        });
        return ll;
    }

    private void launchFeedTopicTask(boolean isRefresh, boolean isManualRefresh) {
        // A new task starts when none exists or the last one finished. While a task is running,
        // only a manual pull replaces it; a load-more request is dropped, so scrolling to the end
        // while page 2 loads does nothing. A pending task is simply started.
        if (mFeedTopicTask == null
                || mFeedTopicTask.getStatus() == AsyncTask.Status.FINISHED) {
            mFeedTopicTask = new FeedTopicTask(isRefresh);
            mFeedTopicTask.execute();
        } else if (mFeedTopicTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (isManualRefresh) {
                // A cancelled AsyncTask does not get onPostExecute, so its result is discarded.
                // The replacement task's onPostExecute is what stops the refresh and load-more
                // indicators.
                mFeedTopicTask.cancel(true);
                mFeedTopicTask = new FeedTopicTask(isRefresh);
                mFeedTopicTask.execute();
            }
        } else if (mFeedTopicTask.getStatus() == AsyncTask.Status.PENDING) {
            mFeedTopicTask.execute();
        }
    }





    @Override
    public void onRefreshStarted(View view) {
        launchFeedTopicTask(true, true);
    }

    @Override
    public void onLoadMore() {
        launchFeedTopicTask(false, false);
    }

    class FeedTopicTask extends AsyncTask<Void, Void, List<Topic>> {
        private boolean isRefresh = false;

        public FeedTopicTask(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Reset before doInBackground starts, so both the cache step and the request use page
            // 1.
            if (isRefresh) {
                mTopicPage = 1;
            }
        }

        @Override
        protected List<Topic> doInBackground(Void... voids) {
            List<Topic> topicList = null;

            // Blanks the cached pages 1 to 5. The one-day read below treats an empty string as a
            // miss, so each page is fetched again when it is next loaded.
            if (isRefresh) { //清空所有topic缓存
                for (int p = 1; p <= 5; p++) {
                    KVCache.getInstance().set("010p" + p, "");
                }
            }

            String cacheData;

            // Only load-more reads the cache, and only for pages 1 to 5. The limit of 86400 is
            // much shorter than the 30*24*3600 used by the fallback below.
            if (!isRefresh) {
                if (mTopicPage <= 5) {
                    cacheData = KVCache.getInstance().get("010p" + mTopicPage, null, 86400);
                    if (cacheData != null && !cacheData.equals("")) {
                        topicList = JSONUtil
                                .optObject(cacheData,
                                        new TypeReference<List<Topic>>() {
                                        });
                    }
                }
            }

            // On a cache miss the network is asked. Pages above 5 are fetched but never cached.
            if (topicList == null || topicList.isEmpty()) {
                topicList = feedShowData();
                if (mTopicPage <= 5) {
                    if (topicList != null && !topicList.isEmpty()) {
                        KVCache.getInstance().set("010p" + mTopicPage,
                                JSONUtil.toString(topicList));
                    } else {
                        // The network gave nothing, so a much older cached copy of the page is
                        // accepted instead.
                        cacheData = KVCache.getInstance().get(
                                "010p" + mTopicPage, null,
                                30 * 24 * 3600);
                        if (cacheData != null) {
                            topicList = JSONUtil
                                    .optObject(cacheData,
                                            new TypeReference<List<Topic>>() {
                                            });
                        }
                    }
                }
            }
            return topicList;
        }

        /**
         * Posts the page number and unwraps the "data" object before parsing it as an ApiResponse.
         * It returns null if the request fails, the key is absent, or "data" is not an object.
         */
        private List<Topic> feedShowData() {
            final String url = "https://radio.example/api/topic/square";
            List<Topic> mList = null;
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", "" + mTopicPage);

            String responseBody = null;
            JSONObject obj = null;
            JSONObject object = HSRequest.dopost(null, url, params);
            if (object != null && object.has("data")) {
                try {
                    obj = object.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null) {
                    responseBody = obj.toString();
                    MyLog.i(responseBody);
                }
            }

            if (responseBody != null) {
                final ApiResponse<List<Topic>> response = new ApiResponse<List<Topic>>(
                        responseBody);
                mList = response.getData(new TypeReference<List<Topic>>() {
                });
            }
            return mList;
        }

        @Override
        protected void onPostExecute(List<Topic> result) {
            MyLog.i("result : " + (result == null ? null : result.size()));

            // The page advances only on a non-empty result. If page 3 comes back empty, mTopicPage
            // stays at 3 and the next load asks for page 3 again.
            if (result != null && result.size() >= 1) {
                if (isRefresh) {
                    adapter.refreshNewItemsData((ArrayList<Topic>) result);
                } else {
                    adapter.appendItemsData((ArrayList<Topic>) result);
                }
                mTopicPage++;
            }

            // Both indicators are stopped whatever the result, so a failed load still ends the
            // spinner.
            mPullToRefreshLayout.setRefreshComplete();
            loadMoreListView.onLoadMoreComplete();
        }
    }

    class FeedCategoryTask extends AsyncTask<Void, Void, List<Category>> {

        @Override
        protected List<Category> doInBackground(Void... voids) {
            List<Category> categoryList = null;

            // Categories use a single cache key with the same pattern as topics: a fresh read
            // first, then the network, then a 30-day-old copy if the network returns nothing.
            String cacheData = KVCache.getInstance().get("011", null, 24 * 3600);
            if (cacheData != null && !cacheData.equals("")) {
                categoryList = JSONUtil
                        .optObject(cacheData,
                                new TypeReference<List<Category>>() {
                                });
            }
            if (categoryList == null || categoryList.isEmpty()) {
                categoryList = feedShowData();
                if (categoryList != null && !categoryList.isEmpty()) {
                    KVCache.getInstance().set("011",
                            JSONUtil.toString(categoryList));
                } else {
                    cacheData = KVCache.getInstance().get("011", null,
                            30 * 24 * 3600);
                    if (cacheData != null) {
                        categoryList = JSONUtil
                                .optObject(cacheData,
                                        new TypeReference<List<Category>>() {
                                        });
                    }
                }
            }
            return categoryList;
        }

        private List<Category> feedShowData() {
            // Unlike the topic request, this one sends no parameters and passes the raw response
            // string to ApiResponse without unwrapping "data".
            final String URL = "https://radio.example/api/category/li";
            Map<String, String> params = new HashMap<String, String>();

            String responseBody = HSRequest.post(null, URL, params);
            final ApiResponse<List<Category>> response = new ApiResponse<List<Category>>(
                    responseBody);
            return response.getData(new TypeReference<List<Category>>() {
            });

        }

        @Override
        protected void onPostExecute(List<Category> result) {
            // The header is built only while the fragment is attached, because
            // generateCategoryLayout needs getActivity().
            if (result != null && result.size() >= 1 && isAdded()) {
                categories = result;
                // The header is added before initViews attaches the adapter.
                loadMoreListView.addHeaderView(generateCategoryLayout(result));

            }
            initViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics agent times each visit to this screen.
        MobclickAgent.onPageStart("DiscoverScreen");

    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DiscoverScreen");
    }

}
