/*
 * Shows the whisper list of one topic, switchable between a hot list and a newest list, under a
 * header with the topic banner, its description, sort buttons and a favorite toggle. The topic and
 * the starting list arrive in the arguments bundle. The header from generateHeader and a pinned
 * copy of its controls from initPinnedView are always set to the same selection and favorite
 * state, and the pinned copy appears once the grid scrolls far enough. mCurrentShowType drives the
 * URL, request key, cache key and parameters used by the base fragment's loading, so
 * switchShowType changes it before relaunching the load. CheckFavorState reads the favorite state
 * on start, and the add and remove tasks flip it through the shared isFavored flag.
 */
package fm.huisheng.hsnewapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicFragment extends WFragment {
    /**
     * Key for the Serializable Topic; if it is absent or holds null, setArguments closes the
     * hosting activity.
     */
    public static final String BUNDLE_PARAMS_TOPIC = "bundle_params_topic";

    //0:最热，其他:最新, 如果没有这个Bundle字段，则默认显示最热
    public static final String BUNDLE_PARAMS_SHOW_PAGE = "bundle_params_show_which_page";

    public static int AR_CAMERA = 1;
    public static int AR_GALLERY = 2;

    /**
     * Static, so every instance of this fragment shares it; it is passed unchanged to
     * HSHelper.shareOnResult, and nothing shown here assigns it.
     */
    private static String filePath;
    private static Uri imageCapUri;

    private Topic mTopic;

    /**
     * These type codes run opposite to the bundle's page values: page 0 selects sShowTypeHot (1),
     * and any other page selects sShowTypeNewest (0).
     */
    private static final int sShowTypeNewest = 0;
    private static final int sShowTypeHot = 1;

    /**
     * Read by getRequestUrl, getRequestUniqueKey, getKVCacheKey and feedShowData, so it must hold
     * the wanted list before any load starts.
     */
    private int mCurrentShowType = sShowTypeHot;
    /**
     * Raw page value from the bundle, kept only to choose which sort button starts selected in
     * onActivityCreated.
     */
    private int mInitShowWhichPage = 0;

    private Button mBtnNewest, mBtnHot;
    private ImageView mBanner;
    private TextView mDesc;

    private String mCurrentTopicName;

    //是否favor
    private boolean isFavored;
    /**
     * Overlay copy of the header's sort and favorite controls, hidden until the grid has scrolled
     * past its first rows.
     */
    private View mPinnedView;
    //集成的收藏按钮
    private ImageView mFavorBtn, mPinnedFavorBtn;
    /**
     * Pinned twins of mBtnNewest and mBtnHot; every selection change sets all four buttons so both
     * bars agree.
     */
    private Button mBtnNewestPinned, mBtnHotPinned;

    @Override
    public void setArguments(Bundle args) {
        // Reads the topic and the starting list as soon as the arguments are attached; a bundle
        // with show page 3 selects the newest list, while a missing key keeps the hot default.
        super.setArguments(args);
        if (args != null) {
            //如果传递了topic参数，就使用
            if (args.containsKey(BUNDLE_PARAMS_TOPIC)) {
                mTopic = (Topic)args.getSerializable(BUNDLE_PARAMS_TOPIC);
                if (mTopic != null) {
                    mCurrentTopicName = mTopic.getName();
                }
            }

            if (args.containsKey(BUNDLE_PARAMS_SHOW_PAGE)) {
                mInitShowWhichPage = args.getInt(BUNDLE_PARAMS_SHOW_PAGE);
                if (mInitShowWhichPage == 0) {
                    //切换到最热
                    mCurrentShowType = sShowTypeHot;
                } else {
                    //切换到最新
                    mCurrentShowType = sShowTypeNewest;
                }

            }
        }

        // Also reached when args is null, so a call with no bundle closes the activity too.
        if (mTopic == null) {
            //没有topic的话，就要回到上一个页面
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment the system rebuilds gets its kept arguments back without setArguments.
        if (mTopic == null && getArguments() != null) {
            mTopic = (Topic) getArguments().getSerializable(BUNDLE_PARAMS_TOPIC);
            mCurrentTopicName = mTopic == null ? null : mTopic.getName();
        }
        super.onCreate(savedInstanceState);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs the inflated view tree and the grid, so it can only run once the view exists.
        initPinnedView();
    }

    /**
     * 在activity中执行，所以必须在所在的activity被设置到actionbar以后才可以这么设置
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Selects the button for the starting list: a value of 0 highlights hot and anything else
        // highlights newest. The header buttons from generateHeader and the pinned ones from
        // initPinnedView must both exist by now.
        if (mInitShowWhichPage == 0) {
            mBtnNewest.setSelected(false);
            mBtnNewestPinned.setSelected(false);
            mBtnHot.setSelected(true);
            mBtnHotPinned.setSelected(true);
        } else {
            mBtnNewest.setSelected(true);
            mBtnNewestPinned.setSelected(true);
            mBtnHot.setSelected(false);
            mBtnHotPinned.setSelected(false);
        }

        if (mTopic != null) {
            HSApplication.getInstance().imageLoader.displayImage(mTopic.getPromo_url(), new ImageViewAware(mBanner));
            mDesc.setText(mTopic.getDescription());
        }

        positionMinusOne();
        positionMinusOne();

        // The favorite buttons become visible only when this check returns, so their icon always
        // shows the server's answer or the not-favored fallback.
        new CheckFavorState().execute();

        //只有不是小编推荐通道，才显示create新Whisper的功能
        if (mTopic != null && mTopic.getIseditor().intValue() != 1) {
            showCreateBtnWithListener(mCreateNewPostListener);
        }
    }

    /**
     * 初始化pinnedView
     */
    private void initPinnedView() {
        // The pinned bar is added to the fragment's wrapper at full width and wrap height, outside
        // the scrolling header.
        RelativeLayout wrapper = (RelativeLayout) getView().findViewById(R.id.w_fragment_wrapper);
        mPinnedView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_topic_fragment_pin, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wrapper.addView(mPinnedView, lp);

        mBtnHotPinned = (Button) mPinnedView.findViewById(R.id.btn_hot);
        mBtnHotPinned.setOnClickListener(mHotListener);
        mBtnNewestPinned = (Button) mPinnedView.findViewById(R.id.btn_newest);
        mBtnNewestPinned.setOnClickListener(mNewestListener);

        mPinnedFavorBtn = (ImageView) mPinnedView.findViewById(R.id.w_favor);
        mPinnedFavorBtn.setOnClickListener(mFavorOrCancelListener);

        mGridView.setOnScrollListener1(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int from, int visibleCount, int totalCount) {
                // from is the first visible position: at 0 or 1 the bar is hidden, and from 2 on
                // it shows. Scrolling to position 5 shows it, and going back to 1 hides it again.
                if (from >= 2) {
                    mPinnedView.setVisibility(View.VISIBLE);
                } else {
                    mPinnedView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected View generateHeader() {
        // The header's sort buttons and favorite icon use the same listeners as the pinned bar, so
        // tapping either copy triggers the same action.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_header_topic, null);

        mBtnNewest = (Button) header.findViewById(R.id.btn_newest);
        mBtnNewest.setOnClickListener(mNewestListener);

        mBtnHot = (Button) header.findViewById(R.id.btn_hot);
        mBtnHot.setOnClickListener(mHotListener);

        mBanner = (ImageView) header.findViewById(R.id.banner);
        mDesc = (TextView) header.findViewById(R.id.desc);

        mFavorBtn = (ImageView) header.findViewById(R.id.w_favor);
        mFavorBtn.setOnClickListener(mFavorOrCancelListener);

        return header;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is handed to the share handling together with the static filePath and this
        // topic's id.
        HSHelper.shareOnResult(requestCode, resultCode, data, getActivity(), null, filePath, mTopic.getId());
    }

    private View.OnClickListener mNewestListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reloads the newest list first, then marks newest as selected on both bars and clears
            // hot.
            switchShowType(sShowTypeNewest);
            mBtnNewest.setSelected(true);
            mBtnNewestPinned.setSelected(true);
            mBtnHot.setSelected(false);
            mBtnHotPinned.setSelected(false);
        }
    };

    private View.OnClickListener mHotListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switchShowType(sShowTypeHot);
            mBtnNewest.setSelected(false);
            mBtnNewestPinned.setSelected(false);
            mBtnHot.setSelected(true);
            mBtnHotPinned.setSelected(true);
        }
    };

    private View.OnClickListener mCreateNewPostListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), CreateActivity.class);
            // Tells CreateActivity to tie the new post to this topic, passing its id and name.
            intent.putExtra("limit_topic", true);
            intent.putExtra("topic_id", mTopic.getId());
            intent.putExtra("topic_name", mTopic.getName());
            startActivity(intent);
        }
    };

    /**
     * Sends two analytics events, one generic and one with the topic name plus the sort label. It
     * then stores the type before launchTask, so the reload's URL, key and cache key follow the
     * new list.
     */
    private void switchShowType(int type) {
        if (type == sShowTypeNewest) {
            Statistics.PageView.SpecificPage.event("topic_latest");
            Statistics.PageView.TopicPage.event(mCurrentTopicName + " - 最新");
        } else {
            Statistics.PageView.SpecificPage.event("topic_hot");
            Statistics.PageView.TopicPage.event(mCurrentTopicName + " - 最热");
        }
        mCurrentShowType = type;
        launchTask(true, true);
    }

    @Override
    protected String getKVCacheKey() {
        // Separate prefixes keep a topic's hot and newest caches apart: topic id 42 gives "005_42"
        // for hot and "006_42" for newest.
        if (mTopic == null) {
            //没有topic，返回空
            return "";
        } else if (mCurrentShowType == sShowTypeHot) {
            //有topic，并且为最热
            return "005_" + mTopic.getId();
        } else {
            //有topic，而且为最新
            return "006_" + mTopic.getId();
        }
    }

    @Override
    protected PostResult feedShowData() {

        // The URL defaults to the hot list and only the newest type switches it, matching
        // getRequestUrl.
        String url = "https://whisper.example/api/topic/hotWhisperList";
        if (mCurrentShowType == sShowTypeHot) {
            url = "https://whisper.example/api/topic/hotWhisperList";
        } else if (mCurrentShowType == sShowTypeNewest) {
            url = "https://whisper.example/api/topic/whisperList";
        }

        PostResult resultWrapper = new PostResult();

        ArrayList<ShowData> result = new ArrayList<ShowData>();

        Map<String, String> params = new HashMap<String, String>();
        HSApplication app = HSApplication.getInstance();
        // did and token are sent only when the app has them; page comes from getCurrentPage, so
        // each page request reuses the same parameters.
        if (app.getDid() != null) {
            params.put("did", app.getDid());
        }
        if (app.getToken() != null) {
            params.put("token", app.getToken());
        }
        params.put("topic_id", String.valueOf(mTopic.getId()));
        params.put("devicetype", "1");
        params.put("page", String.valueOf(getCurrentPage()));

        // The response falls into four cases. Null marks a network error. A false success marks a
        // known error, with the server's error text when present. A true success takes the nested
        // data.data array. A body without success sets no flag and yields an empty list. A JSON or
        // other exception is printed and also ends with an empty list.
        JSONObject json = HSRequest.dopost(getRequestUrl(), url, params);
        JSONArray arr = null;
        try {
            if (json != null) {
                if (json.has("success")) {
                    if (json.getBoolean("success")) {
                        if (json.has("data")) {
                            arr = json.getJSONObject("data").getJSONArray("data");
                        }
                    } else {
                        resultWrapper.setKnowError(true);

                        if (json.has("error")) {
                            resultWrapper.setKnowErrorReason(json.getString("error"));
                        }
                    }
                }
            } else {
                resultWrapper.setNetworkError(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (arr != null) {
            // Entries that cannot be read are skipped, and entries that HSHelper.convertToW turns
            // into null are dropped; three entries with one bad entry give two items.
            for (int i=0; i<arr.length(); i++) {
                JSONObject whisperJson = null;
                try {
                    whisperJson = (JSONObject) arr.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                W whisper = HSHelper.convertToW(whisperJson);
                if (whisper != null) {
                    // Every item is tagged WLatest, whichever list was requested.
                    whisper.setType(W.WType.WLatest);
                    Log.v("wdebug", "added w is " + whisper);
                    result.add(whisper);
                }
            }
        }

        // The list is always set, even when empty, so callers receive it alongside any error
        // flags.
        resultWrapper.setResultData(result);

        return resultWrapper;
    }

    @Override
    protected String getRequestUniqueKey() {
        // The key differs per list and includes mTopic's string form.
        String url = "https://whisper.example/api/topic/hotWhisperList_topic_id_" + mTopic;
        if (mCurrentShowType == sShowTypeHot) {
            url = "https://whisper.example/api/topic/hotWhisperList_topic_id_" + mTopic;
        } else if (mCurrentShowType == sShowTypeNewest) {
            url = "https://whisper.example/api/topic/whisperList_topic_id_" + mTopic;
        }
        return url;
    }

    @Override
    protected String getRequestUrl() {
        String url = "https://whisper.example/api/topic/hotWhisperList";
        if (mCurrentShowType == sShowTypeHot) {
            url = "https://whisper.example/api/topic/hotWhisperList";
        } else if (mCurrentShowType == sShowTypeNewest) {
            url = "https://whisper.example/api/topic/whisperList";
        }
        return url;
    }

    @Override
    protected HashMap<String, Object> getRequestParams() {
        // Same fields as the map in feedShowData, typed with Object values for the base fragment's
        // request.
        HashMap<String, Object> params = new HashMap<String, Object>();
        HSApplication app = HSApplication.getInstance();
        if (app.getDid() != null) {
            params.put("did", app.getDid());
        }
        if (app.getToken() != null) {
            params.put("token", app.getToken());
        }
        params.put("topic_id", String.valueOf(mTopic.getId()));
        params.put("devicetype", "1");
        params.put("page", String.valueOf(getCurrentPage()));
        return params;
    }

    //收藏或者是取消收藏
    private View.OnClickListener mFavorOrCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // isFavored picks the task: true removes the topic, and false adds it.
            if (isFavored) {
                new CancelActionTask().execute();
            } else {
                new FavorActionTask().execute();
            }
        }
    };

    class CancelActionTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // Both buttons stay disabled until the response returns, so a second tap cannot start
            // an overlapping request.
            mPinnedFavorBtn.setEnabled(false);
            mFavorBtn.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(Void... vparams) {
            String url = "https://whisper.example/api/topic/removeTopicFromDid";

            Map<String, String> params = new HashMap<String, String>();
            HSApplication app = HSApplication.getInstance();
            if (app.getDid() != null) {
                params.put("did", app.getDid());
            }
            if (app.getToken() != null) {
                params.put("token", app.getToken());
            }
            params.put("devicetype", "1");
            params.put("topic_id", "" + mTopic.getId());

            // Passes null as the first argument, unlike the list loads, which pass
            // getRequestUrl().
            return HSRequest.dopost(null, url, params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The buttons are re-enabled only while the fragment is attached; the icon update
            // below runs either way.
            if (isAdded()) {
                mPinnedFavorBtn.setEnabled(true);
                mFavorBtn.setEnabled(true);
            }

            // A null response leaves isFavored and both icons unchanged and shows no message.
            if (result != null) {
                try {
                    // getBoolean throws when success is missing, which lands in the catch with no
                    // state change.
                    if (result.getBoolean("success")) {
                        HSHelper.t("取消收藏成功");

                        isFavored = false;
                        mFavorBtn.setImageResource(R.drawable.ic_favor_add);
                        mPinnedFavorBtn.setImageResource(R.drawable.ic_favor_add);
                    } else {
                        HSHelper.t("取消收藏失败");
                        MyLog.i("favor failure : " + result.getString("error"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    }

    class FavorActionTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // Same lock as in the removal task: both copies stay disabled while the add request is
            // in flight.
            mPinnedFavorBtn.setEnabled(false);
            mFavorBtn.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(Void... vparams) {
            String url = "https://whisper.example/api/topic/addTopicToDid";

            Map<String, String> params = new HashMap<String, String>();
            HSApplication app = HSApplication.getInstance();
            if (app.getDid() != null) {
                params.put("did", app.getDid());
            }
            if (app.getToken() != null) {
                params.put("token", app.getToken());
            }
            params.put("devicetype", "1");
            params.put("topic_id", "" + mTopic.getId());

            // The response goes straight to onPostExecute; a null result there leaves the favorite
            // state untouched.
            return HSRequest.dopost(null, url, params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (isAdded()) {
                mPinnedFavorBtn.setEnabled(true);
                mFavorBtn.setEnabled(true);
            }

            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        //加入我的通道成功
                        HSHelper.t("收藏成功");

                        isFavored = true;
                        mFavorBtn.setImageResource(R.drawable.ic_favor_cancel);
                        mPinnedFavorBtn.setImageResource(R.drawable.ic_favor_cancel);
                    } else {
                        // The failure toast shows the server's error text; a missing error field
                        // throws, so the log line is skipped.
                        HSHelper.t(result.getString("error"));
                        MyLog.i("favor failure : " + result.getString("error"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    }

    class CheckFavorState extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... vparams) {
            String url = "https://whisper.example/api/topic/checkUserTopic";

            Map<String, String> params = new HashMap<String, String>();
            HSApplication app = HSApplication.getInstance();
            if (app.getDid() != null) {
                params.put("did", app.getDid());
            }
            if (app.getToken() != null) {
                params.put("token", app.getToken());
            }
            params.put("devicetype", "1");
            params.put("topic_id", "" + mTopic.getId());

            // Any failure (no response, no data field, or a value that cannot be parsed) yields
            // false, so an unknown state is shown as not favored.
            JSONObject json = HSRequest.dopost(null, url, params);
            if (json != null) {
                try {
                    if (json.has("data")) {
                        return json.getBoolean("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            MyLog.i("is favor : " + result);
            // If the fragment is detached, the result is logged and ignored, and the views are
            // left untouched.
            if (!isAdded()) {
                return;
            }

            if (mFavorBtn != null) {
                mFavorBtn.setVisibility(View.VISIBLE);
            }
            if (mPinnedFavorBtn != null) {
                mPinnedFavorBtn.setVisibility(View.VISIBLE);
            }
            // Seeds the flag read by mFavorOrCancelListener: the cancel icon means favored, and
            // tapping it removes the topic.
            isFavored = result;
            if (result) {
                mFavorBtn.setImageResource(R.drawable.ic_favor_cancel);
                mPinnedFavorBtn.setImageResource(R.drawable.ic_favor_cancel);
            } else {
                mFavorBtn.setImageResource(R.drawable.ic_favor_add);
                mPinnedFavorBtn.setImageResource(R.drawable.ic_favor_add);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start here and the page end in onPause use the same name, so together they
        // bracket the time the topic screen is visible.
        MobclickAgent.onPageStart("TopicScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TopicScreen");
    }
}
