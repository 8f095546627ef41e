/*
 * Shows the private-message inbox as a pull-to-refresh list that loads further pages when scrolled
 * to the end. Every fetch runs in a FeedMessageTask. Its onPreExecute resets the page for a
 * refresh, and its doInBackground reads a page from KVCache or posts to the message-list endpoint
 * and caches pages 1 to 30. Its onPostExecute then replaces or appends rows in the adapter and
 * advances the page. onResume registers a local receiver for BIF_MESSAGE_REDIRECT and starts a
 * refresh, and onPause cancels the task and unregisters. A tap or a matching redirect broadcast
 * lowers the shared unread count and opens MessageActivity.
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
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.MessageActivity;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshMessage;
import fm.huisheng.hsnewapp.adapter.MessageListAdapter;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.MessageEntity;
import fm.huisheng.hsnewapp.util.JSONUtil;
import fm.huisheng.hsnewapp.widget.LoadMoreListView;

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
 * Keeps at most one fetch task in mFeedMessageTask; page and isFirstRefresh are shared between the
 * fragment and that task.
 */
public class WInboxFragment extends Fragment
        implements LoadMoreListView.OnLoadMoreListener,OnRefreshListener {

    // 私信广播
    public static final String BIF_MESSAGE_REDIRECT = "message_redirect";

    private PullToRefreshLayout mPullToRefreshLayout;
    private LoadMoreListView mListView;
    private LinearLayout mLoadingLayout;
    private MessageListAdapter adapter = null;
    private boolean isFirstRefresh = true;
    /**
     * Next page to request, starting at 1; only a fetch that returns rows moves it forward.
     */
    private int page=1;
    protected boolean nomore=false;

    private FeedMessageTask mFeedMessageTask;

    /**
     * The adapter is attached here because mListView was already found in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MessageListAdapter(getActivity());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Runs before the conversation opens, so the shared unread count is lowered from
                // the row at position i.
                refreshUnreadMessage(i);
                Intent intent =  new Intent(getActivity(),MessageActivity.class);
                intent.putExtra("c", (MessageEntity)adapterView.getItemAtPosition(i));
                startActivity(intent);
            }
        });
    }

    /**
     * Acts only when the global unread total and the row's own count are both positive. For
     * example, a total of 5 and a row with 2 unread sets XshMessage.mTODOMessageCount to 3, which
     * is then broadcast with mTODONotifyCount under "refresh_unread_message".
     */
    private void refreshUnreadMessage(int i) {
        MessageEntity w = (MessageEntity)mListView.getItemAtPosition(i);
        if (XshMessage.getInstance().getUnreadMessages() > 0 && w.getUnreadMessageCount() > 0){
            XshMessage.mTODOMessageCount -= w.getUnreadMessageCount();

            XshMessage.MSG msg = new XshMessage.MSG();
            msg.setM(XshMessage.mTODOMessageCount);
            msg.setA(XshMessage.mTODONotifyCount);

            Intent intent = new Intent("refresh_unread_message");
            intent.putExtra("intent_params_unread_message", msg);
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_winbox, container, false);

        mListView = (LoadMoreListView)layoutView.findViewById(R.id.lv_message);

        mPullToRefreshLayout =(PullToRefreshLayout)layoutView.findViewById(R.id.ptr_layout);

        mLoadingLayout =(LinearLayout)layoutView.findViewById(R.id.loading_view);

        // A pull on any child of the layout calls onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        mListView.setPadding(0, 0, 0, 20);
        mListView.setVerticalFadingEdgeEnabled(false);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setClipChildren(false);
        mListView.setClipToPadding(false);
        mListView.setSelector(R.color.Clear);
        mListView.setFastScrollEnabled(false);
        mListView.setSmoothScrollbarEnabled(true);
        // Reaching the end of the list calls onLoadMore.
        mListView.setOnLoadMoreListener(this);
        mListView = (LoadMoreListView)layoutView.findViewById(R.id.lv_message);
        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter m = new IntentFilter();
        m.addAction(BIF_MESSAGE_REDIRECT);
        // Registered only while resumed, and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mRedirectReceiver, m);

        MobclickAgent.onPageStart("InboxScreen");
        // Each resume asks for a non-forced refresh, so a fetch already running is left alone.
        launchTask(true,false);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("InboxScreen");
        // AsyncTask does not call onPostExecute on a cancelled task, so a task stopped here leaves
        // the views untouched.
        destoryTask();

        LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(mRedirectReceiver);
    }

    /**
     * With no task or a finished one, a new task starts. A running task is replaced only when
     * force is set; otherwise the request is dropped, so a load-more during a refresh does
     * nothing. A pending task is simply executed.
     */
    private void launchTask(boolean refresh,boolean force) {
        if(mFeedMessageTask!=null && mFeedMessageTask.getStatus()!= AsyncTask.Status.FINISHED){
            if(mFeedMessageTask.getStatus()==AsyncTask.Status.RUNNING){
                if(force){
                    mFeedMessageTask.cancel(true);
                    mFeedMessageTask =   new FeedMessageTask(refresh);
                    mFeedMessageTask.execute();
                }
            } else if(mFeedMessageTask.getStatus()==AsyncTask.Status.PENDING){
                mFeedMessageTask.execute();
            }
        } else {
            mFeedMessageTask = new FeedMessageTask(refresh);
            mFeedMessageTask.execute();
        }

    }

    /**
     * Clearing the reference makes the next launchTask build a fresh task.
     */
    private void destoryTask() {
        if(mFeedMessageTask != null){
            if(mFeedMessageTask.getStatus()==AsyncTask.Status.RUNNING){
                mFeedMessageTask.cancel(true);
            }
            mFeedMessageTask = null;
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Forced so a pull-down cancels any running fetch, such as a load-more, and starts again
        // from page 1.
        launchTask(true,true);
    }
    @Override
    public void onLoadMore() {
        // Not forced, so it is ignored while another fetch is still running.
        launchTask(false,false);
    }

    /**
     * isRefresh is fixed at construction: true starts from page 1 and replaces the rows, false
     * appends the next page.
     */
    class FeedMessageTask extends AsyncTask<Void, Void, List<MessageEntity>>
    {
        boolean isRefresh = false;
        // page as it was before a refresh reset it, put back when the refresh gets nothing
        int pageBefore;

        public FeedMessageTask(boolean refresh) {
            isRefresh = refresh;

        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground, so the background request sees page 1.
            // For example, page 4 becomes pageBefore 4 and page 1.
            if(isRefresh){
                pageBefore = page;
                page = 1;
                // The full-screen loading view replaces the list only until the first fetch
                // finishes.
                if(isFirstRefresh ){
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mPullToRefreshLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected List<MessageEntity> doInBackground(Void... voids)
        {
            List<MessageEntity> result = null;
            String cacheData;
            // Only a load-more within pages 1 to 30 reads the cache first, with 300 as the third
            // argument; a refresh always goes to the network.
            if(!isRefresh && page<=30){
                cacheData = KVCache.getInstance().get("013p"+page, null,300);
                if (cacheData !=null && !cacheData.equals("")) {
                    result =JSONUtil.optObject(cacheData,new TypeReference<List<MessageEntity>>(){});
                }
            }

            // A cache miss or an empty cached list falls through to the network.
            if(result ==null || result.isEmpty()){
                result = feedShowData();
                // Pages above 30 are neither written to the cache nor read back from it.
                if(page<=30){
                    if(result !=null && !result.isEmpty()){
                        if(isRefresh){
                            // A refresh that got a page blanks all 30 cached pages. Later load-more
                            // calls then go to the network, since an empty string counts as a miss.
                            for(int i=1;i<=30;i++){
                                KVCache.getInstance().set("013p"+i,"");
                            }
                        }
                        KVCache.getInstance().set("013p"+page,JSONUtil.toString(result));
                    }else{
                        // When the network gives nothing, the same key is read again with the much
                        // larger third argument, so an older copy of the page can still be shown.
                        cacheData = KVCache.getInstance().get("013p"+page, null,30*24*3600);
                        if (cacheData !=null ) {
                            result =JSONUtil.optObject(cacheData,new TypeReference<List<MessageEntity>>(){});
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Sends did and token when the app has them, plus the current page, and reads the array at
         * data.data. It returns an empty list rather than null on any failure. A malformed entry
         * ends the loop, so the rows parsed before it are kept.
         */
        private List<MessageEntity> feedShowData() {
            List<MessageEntity> cData = new ArrayList<MessageEntity>();
            String url = "https://api.example/api/message/li";
            Map<String, String> params = new HashMap<String, String>();
            HSApplication app = HSApplication.getInstance();
            if (app.getDid() != null) {
                params.put("did", app.getDid());
            }
            if (app.getToken() != null) {
                params.put("token", app.getToken());
            }
            params.put("page", ""+(page));


            JSONObject json = HSRequest.dopost(null, url, params);
            JSONArray arr = null;
            try {
                if (json != null && json.has("data")) {
                    arr = json.getJSONObject("data").getJSONArray("data");
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

            if(arr != null)

                try {
                    for (int i = 0; i < arr.length(); i++) {
                        MessageEntity one = new MessageEntity();
                        JSONObject jsonObj = arr.getJSONObject(i);
                        one.setMessage(jsonObj.getString("message"));
                        // For direction 0 the row is named after target_user; for any other value
                        // it is named after source_user.
                        if(jsonObj.getInt("direction")==0){
                            one.setNickname(jsonObj.getString("target_user"));
                        } else{
                            one.setNickname(jsonObj.getString("source_user"));
                        }
                        one.setTs(jsonObj.getInt("created_timestamp"));
                        one.setUnreadMessageCount(jsonObj.getInt("unread_message_count"));
                        one.setWhisperUrl(jsonObj.getString("whisper_url"));
                        one.setUid(jsonObj.getString("user_id"));
                        one.setToUid(jsonObj.getString("related_user_id"));
                        one.setWhisperId(jsonObj.getLong("whisper_id"));
                        one.setToDid(jsonObj.getString("to_did"));
                        cData.add(one);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }

            return cData;
        }

        /**
         * Runs on the UI thread with whatever doInBackground returned, which may be null or empty.
         */
        protected void onPostExecute(List<MessageEntity> result)
        {
            // The first completion swaps the loading view for the list whether or not any rows
            // came back.
            if(isFirstRefresh) {
                isFirstRefresh = !isFirstRefresh;
                mLoadingLayout.setVisibility(View.GONE);
                mPullToRefreshLayout.setVisibility(View.VISIBLE);
            }
            // Only a non-empty result advances page; a refresh that got nothing puts back the
            // page of the list still shown. Either way the refresh and load-more indicators finish.
            if(result != null && result.size()>=1){
                if(isRefresh){
                    adapter.refreshNewItemsData((ArrayList<MessageEntity>) result);
                }else{
                    adapter.appendItemsData((ArrayList<MessageEntity>) result);
                }
                page++;
            }else if(isRefresh){
                page = pageBefore;
            }
            mPullToRefreshLayout.setRefreshComplete();
            mListView.onLoadMoreComplete();
        }

    }

    /**
     * Finds the row whose whisper id equals the int extra "redirect" and then does what a tap
     * does. If no row matches, position stays -1 and nothing opens. getIntExtra falls back to 0
     * when the value can't be read as an int.
     */
    private BroadcastReceiver mRedirectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BIF_MESSAGE_REDIRECT) && intent.hasExtra("redirect")) {
                int position = -1;
                try {
                    int w_id = intent.getIntExtra("redirect",0);

                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).getWhisperId() == w_id) {
                            position = i;
                            break;
                        }
                    }
                }catch (Exception ex){ex.printStackTrace(); }

                if(position>-1) {
                    refreshUnreadMessage(position);
                    //前往
                    Intent intent1 =  new Intent(getActivity(),MessageActivity.class);
                    intent1.putExtra("c",  (MessageEntity)mListView.getItemAtPosition(position));
                    startActivity(intent1);
                }
            }
        }
    };
}
