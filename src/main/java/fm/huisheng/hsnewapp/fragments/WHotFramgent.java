/*
 * Supplies the hot whisper list and its rotating topic banner. feedShowData posts the page
 * request, turns each returned whisper into a W, and then inserts topics at the positions they
 * carry, so one list mixes whispers and topics. FeedBannerTask loads the promo topics from the KV
 * cache or the network and broadcasts them locally. inflateBannerView turns up to four topics into
 * clickable images in an auto-scrolling pager with a circle indicator. The request URL,
 * parameters, cache key and type are supplied to the base WFragment through overrides.
 */
package fm.huisheng.hsnewapp.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.api.ApiResponse;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.KVCache;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.JSONUtil;
import fm.huisheng.hsnewapp.util.MyLog;
import fm.huisheng.hsnewapp.widget.AutoViewPager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHotFramgent extends WFragment{
    /**
     * Adapter for the banner pager, rebuilt each time inflateBannerView runs.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Banner image views, one per shown topic. They are cleared and refilled by inflateBannerView
     * and read by the adapter.
     */
    private List<View> mBannerViews = new ArrayList<View>();
    /**
     * Inflated banner layout that holds the pager and the indicator; generateBannerView must run
     * before inflateBannerView, which looks them up in it.
     */
    private RelativeLayout mBannerLayout;
    private FeedBannerTask mFeedBannerTask;

    @Override
    protected View generateHeader() {
        return null;
    }
    private View generateBannerView(){
        mBannerLayout = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.layout_banner_hot, null);
        return mBannerLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Page start and page end for "HotScreen" are paired with onPause, so analytics time only
        // the visible period.
        MobclickAgent.onPageStart("HotScreen");
    }
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("HotScreen");
    }
    @Override
    public W.WType getWType() {
        return W.WType.WPopular;
    }

    @Override
    protected PostResult feedShowData() {
        PostResult resultWrapper = new PostResult();
        ArrayList<ShowData> data = new ArrayList<ShowData>();
        String url = "https://app.example/api/whisper/hot";
        Map<String, String> params = new HashMap<String, String>();
        HSApplication app = HSApplication.getInstance();
        if(app.getDid() != null) {
            params.put("did", app.getDid());
        }
        if(app.getToken() != null) {
            params.put("token", app.getToken());
        }
        params.put("devicetype", "1");
        // The page number comes from the base class, so each call fetches whichever page the list
        // is currently on.
        params.put("page", "" + getCurrentPage());
        JSONObject json = HSRequest.dopost(getRequestUrl(), url, params);
        JSONArray arr = null;
        JSONArray jtopics = null;
        if(json != null)
        {
            try
            {
                // Reads "data.data" for whispers and "data.topics" for topics; either may be
                // missing, which leaves that array null.
                if(json.optBoolean("success"))
                {
                    if(json.has("data"))
                    {
                        JSONObject jdata = json.getJSONObject("data");
                        if(jdata.has("data"))
                        {
                            arr = jdata.getJSONArray("data");
                        }
                        if(jdata.has("topics"))
                        {
                            jtopics = jdata.getJSONArray("topics");
                        }
                    }
                }else
                {
                    // Only an explicit success of false counts as a known error; a null response
                    // leaves the flag unset.
                    resultWrapper.setKnowError(true);
                    if(json.has("error"))
                    {
                        resultWrapper.setKnowErrorReason(json.getString("error"));
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if(arr != null)
        {
            for(int i = 0 ; i < arr.length(); i++)
            {
                JSONObject whisperJson = null;
                try {
                    whisperJson = (JSONObject) arr.get(i);
                } catch (JSONException e) {
                    // An element that cannot be read is skipped, and the rest of the page still
                    // loads.
                    continue;
                }
                W w = HSHelper.convertToW(whisperJson);
                if(w != null)
                {
                    // Every parsed whisper from this list is typed WLatest before it is added.
                    w.setType(W.WType.WLatest);
                    Log.v("debug", "added w is " + w);
                    data.add(w);
                }
            }
        }
        if(jtopics != null)
        {
            // The topic array is parsed with Jackson into Topic objects; a null or empty result
            // skips the insertion step.
            ApiResponse<List<Topic>> response = new ApiResponse<List<Topic>>(jtopics.toString());
            List<Topic> topics = response.getArray(new TypeReference<List<Topic>>(){});
            if(topics != null && !topics.isEmpty())
            {
                // Ascending position order matters: each insert shifts later items, so sorting
                // makes each position refer to the final list index.
                Collections.sort(topics, new Comparator<Topic>() {
                    @Override
                    public int compare(Topic lhs, Topic rhs) {
                        return (lhs.getPosition() < rhs.getPosition()) ? -1 : 1;
                    }
                });
                for(Topic topic : topics)
                {
                    // With three whispers and topics at positions 1 and 10, the first goes to
                    // index 1 and the list grows to four; the second is clamped to min(10, 4) = 4
                    // and is appended at the end.
                    data.add(Math.min(topic.getPosition(), data.size()), topic);
                }
            }
        }
        resultWrapper.setResultData(data);
        return resultWrapper;
    }

    @Override
    protected String getRequestUrl() {
        return "https://app.example/api/whisper/hot";
    }

    @Override
    protected HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HSApplication app = HSApplication.getInstance();
		if(app.getDid() != null) {
            params.put("did", app.getDid());
        }
		if(app.getToken() != null) {
            params.put("token", app.getToken());
        }
		params.put("devicetype", "1");
		params.put("page", "" + getCurrentPage());
		return params;
    }

    /**
     * Shows at most four topics. Each click logs its banner slot and opens TopicFragment in a new
     * activity, and the pager then starts auto-scrolling.
     */
    private void inflateBannerView(final List<Topic> result){
        mBannerViews.clear();
        for (int i = 0; i < 4 && i < result.size(); i++) {
            Topic topic = result.get(i);

            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            HSApplication.getInstance().imageLoader.displayImage(result.get(i).getPromo_url(), image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // indexOf gives the topic's slot, which chooses the event name; for example,
                    // the third topic gives 2 and logs "banner3".
                    switch (result.indexOf(topic)) {
                        case 0:
                            Statistics.ButtonClick.HotPage.event("banner1");
                            break;
                        case 1:
                            Statistics.ButtonClick.HotPage.event("banner2");
                            break;
                        case 2:
                            Statistics.ButtonClick.HotPage.event("banner3");
                            break;
                        case 3:
                            Statistics.ButtonClick.HotPage.event("banner4");
                            break;
                        default:
                            break;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_params_topic", topic);

                    FragmentUtil.navigateToInNewActivity(getActivity(), new TopicFragment(), bundle);
                }
            });
            mBannerViews.add(image);
        }
        AutoViewPager pager = (AutoViewPager) mBannerLayout.findViewById(R.id.pager);
        Class c =ViewPager.class.getClass();
        try {
            Field flingfield = c.getDeclaredField("mFlingDistance");
            flingfield.setAccessible(true);
            flingfield.setInt(this, 5);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        CirclePageIndicator indicator = (CirclePageIndicator) mBannerLayout.findViewById(R.id.indicator);

        // A plain view adapter over mBannerViews: each page is the ImageView itself, so the view
        // serves as its own key.
        mPagerAdapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is added at index 0 of the container and returned as the page key that
                // isViewFromObject compares by identity.
                container.addView(mBannerViews.get(position), 0);
                return mBannerViews.get(position);
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view instance that instantiateItem added for this position.
                container.removeView(mBannerViews.get(position));
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
            @Override
            public int getCount() {
                return mBannerViews.size();
            }
        };

        pager.setAdapter(mPagerAdapter);
        pager.setInterval(7000);
        pager.setScrollDurationFactor(0.5);
        pager.startAutoScroll();

        indicator.setViewPager(pager);
        indicator.setSnap(true);

        // Tells the adapter that the view list changed, so the pager and indicator use the new
        // count.
        mPagerAdapter.notifyDataSetChanged();
    }
    @Override
    protected String getKVCacheKey() {
        // Cache key this list passes to the base class, kept apart from the banner key "012".
        return "007";
    }

    /**
     * Loads the promo topics off the UI thread and hands them on through a local broadcast instead
     * of touching views.
     */
    class FeedBannerTask extends AsyncTask<Void, Void, List<Topic>>{
        public static final String INTENT_PARAMS_TOPICS = "intent_params_topics";
        public static final String BIF_HOT_FRAGMENT_ATTACH_BANNER = "bif_hot_fragment_attach_banner";
        @Override
        protected List<Topic> doInBackground(Void... voids) {
            List<Topic> result = null;
            // Tries the cache under "012" first, with 86400 as the third argument to KVCache.get.
            String cacheValue = KVCache.getInstance().get("012", null, 86400);
            // An empty string is treated the same as a missing entry.
            if (cacheValue != null && !cacheValue.equals("")) {
                result = JSONUtil.optObject(cacheValue,
                        new TypeReference<List<Topic>>() {
                        });
            }
            if (result == null || result.isEmpty()) {
                // If cache is empty, fetch from network
                result = feedShowData();
                if (result != null && !result.isEmpty()) {
                    // Only a non-empty fetch is written back, so an empty network answer never
                    // replaces a stored list.
                    KVCache.getInstance().set("012", JSONUtil.toString(result));
                } else {
                    // When the network gives nothing, the same key is read again with 2592000 in
                    // place of 86400 as the third argument.
                    cacheValue = KVCache.getInstance().get("012", null, 2592000);
                    if (cacheValue != null) {
                        result = JSONUtil.optObject(cacheValue, new TypeReference<List<Topic>>() {});
                    }
                }
            }
            return result;
        }

        private List<Topic> feedShowData() {
            List<Topic> data = new ArrayList<Topic>();
            String url = "https://app.example/api/topic/liPromo";
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jsonObject = HSRequest.dopost(null, url, params);
            String content = null;
            if(jsonObject != null) {
                content = jsonObject.toString();
                MyLog.i(content);
            }
            if(content !=null) {
                ApiResponse<List<Topic>> response = new ApiResponse<List<Topic>>(content);
                // Takes the topic list from the response's data field; with no response, the empty
                // list created above is returned.
                data = response.getData(new TypeReference<List<Topic>>() {});
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<Topic> result) {
            // Only a non-empty topic list is broadcast; null or empty results send nothing.
            if(result != null && result.size()>0)
            {
                            Intent intent = new Intent(BIF_HOT_FRAGMENT_ATTACH_BANNER);
                            intent.putExtra(INTENT_PARAMS_TOPICS,
                                    (Serializable) result);
                            // The topics travel as a Serializable extra under INTENT_PARAMS_TOPICS
                            // on the action BIF_HOT_FRAGMENT_ATTACH_BANNER, for a local receiver
                            // to pick up.
                            getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
