/*
 * Supplies the latest-posts feed to the shared WFragment list loader, calling an endpoint that
 * takes a continuation timestamp. feedShowData sends the inherited mTimestamp as ts and stores the
 * server's new ts for the next page. It then returns the parsed items tagged WLatest inside a
 * PostResult, which also carries any known error. The lifecycle overrides only add analytics page
 * tracking around the inherited behaviour.
 */
package fm.huisheng.hsnewapp.fragments;

import android.os.Bundle;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WRecentNewFragment extends WFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setWType(W.WType.WLatest);
    }

    @Override
    protected PostResult feedShowData() {
        PostResult resultWrapper = new PostResult();
        ArrayList<ShowData> result = new ArrayList<>();
        JSONArray arr = null;
        String url = getRequestUrl();
        Map<String, String> params = new HashMap<>();
        HSApplication app = HSApplication.getInstance();
        if ( app.getDid() != null) params.put("did", app.getDid());
        if ( app.getToken() != null) params.put("token", app.getToken());
        params.put("devicetype", "1");
        params.put("page", "" + getCurrentPage());
        // mTimestamp is shared with the base class; each call sends the value saved by the
        // previous response.
        params.put("ts",""+mTimestamp);

        JSONObject json = HSRequest.dopost(getRequestUrl(), url, params);
        if (json != null) {
            try {
                if (json.optBoolean("success")) {
                    JSONObject jsonData = json.getJSONObject("data");
                    // If the data object or its array is missing, the exception is caught, nothing
                    // is flagged as a known error, and an empty list is returned.
                    arr = jsonData.getJSONArray("data");
                    // arr is assigned before ts is read, so a response without ts still yields its
                    // items while mTimestamp stays unchanged.
                    mTimestamp = jsonData.getLong("ts");
                } else {
                    // A failed response flags a known error, attaching the server's reason when
                    // present, and returns an empty list.
                    resultWrapper.setKnowError(true);
                    if (json.has("error"))
                        resultWrapper.setKnowErrorReason(json.getString("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject whisperJson;
                try {
                    // Unreadable entries are skipped, so a page can yield fewer items than the
                    // server sent.
                    whisperJson = (JSONObject) arr.get(i);
                } catch (JSONException e) {
                    continue;
                }

                W w = HSHelper.convertToW(whisperJson);
                if (w != null) {
                    w.setType(W.WType.WLatest);
                    Log.v("feed","added w is " + w);
                    result.add(w);
                }
            }
        }
        resultWrapper.setResultData(result);
        return resultWrapper;
    }

    @Override
    protected String getRequestUrl() {
        return  "https://whisperapp.example/api/whisper/latestEx";
    }

    @Override
    protected HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> params = new HashMap<>();
        HSApplication app = HSApplication.getInstance();
        if ( app.getDid() != null) params.put("did", app.getDid());
        if ( app.getToken() != null) params.put("token", app.getToken());
        params.put("devicetype", "1");
        // Unlike feedShowData, these parameters carry no ts, only identity, device type and page.
        params.put("page", "" + getCurrentPage());
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        /**umeng*/
        MobclickAgent.onPageStart("LatestScreen");
    }

    @Override
    public void onPause(){
        super.onPause();
        /**umeng*/
        MobclickAgent.onPageEnd("LatestScreen");
    }

    @Override
    protected String getKVCacheKey() {
        return "008";
    }
}
