/*
 * Loads a paged feed of nearby posts, or falls back to a same-city feed when device location is
 * off or no fix arrives. onResume picks the mode. In nearby mode it registers with WLocation and
 * waits for gotLocation or noLocation before refreshing. In city mode it refreshes at once and
 * shows a dismissable tip header. feedShowData runs the request through the inherited WFragment
 * loader, using WLocation.l for coordinates when present, and tags each parsed item as WCity or
 * WNearby so the shared list renders it in the right style.
 */
package fm.huisheng.hsnewapp.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNearbyNewFragment extends WFragment implements WLocation.WLocationListener {

    private View mHeaderTipsView;
    /**
     * True when location is unavailable; it picks the endpoint, whether city_str is read and which
     * type each item gets.
     */
    private boolean isCityMode = false;
    /**
     * Keeps the city tip and the immediate city-mode refresh to the first resume only, until the
     * user dismisses the tip.
     */
    private boolean isFirstLoad = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setWType(W.WType.WNearby);
    }

    @Override
    protected View generateHeader() {
        View view =   LayoutInflater.from(getActivity()).inflate(R.layout.tips_layout_nearby_same_city, null);
        mHeaderTipsView = view.findViewById(R.id.view_tips);
        // Tapping the tip hides it for good, because clearing isFirstLoad stops onResume from
        // showing it again.
        mHeaderTipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeaderTipsView.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                isFirstLoad = false;
            }
        });
        positionMinusOne();
        positionMinusOne();
        return view;
    }

    @Override
    public void onResume() {
        // Recomputed on every resume, so a switch to city mode made by noLocation lasts only until
        // the next resume.
        isCityMode = !WLocation.isLocationEnabled(getActivity());
        if(isCityMode && isFirstLoad) {
            mHeaderTipsView.setVisibility(View.VISIBLE);
            // Notifies the adapter so the list redraws with the header's new visibility.
            mAdapter.notifyDataSetChanged();
        } else {
            mHeaderTipsView.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        if (!isCityMode) {
            hideTipLayout();
            // Guards against adding this listener twice, which would trigger two refreshes per
            // location callback.
            if (!WLocation.ls.contains(this)) {
                WLocation.ls.add(this);
                // The refresh for nearby mode happens later, in gotLocation or noLocation, not
                // here.
                WLocation.getLocation();
            }
        } else {
            if (isFirstLoad) {
                // City mode needs no location fix, so it loads right away, but only on the first
                // resume.
                launchTask(true, true);
                isFirstLoad = false;
            }
        }
        super.onResume();
        /**umeng*/
        MobclickAgent.onPageStart("NearbyScreen");
    }

    @Override
    public void onPause(){
        super.onPause();
        /**umeng*/
        MobclickAgent.onPageEnd("NearbyScreen");
    }

    @Override
    protected PostResult feedShowData() {
        PostResult resultWrapper = new PostResult();
        ArrayList<ShowData> nearby = new ArrayList<>();
        JSONArray arr = null;
        String city = null;

        Map<String, String> params = new HashMap<>();
        HSApplication app = HSApplication.getInstance();
        if ( app.getDid() != null)
            params.put("did", app.getDid());
        if ( app.getToken() != null)
            params.put("token", app.getToken());
        params.put("devicetype", "1");
        params.put("page", "" + getCurrentPage());
        // Coordinates are sent only once a fix exists; without one the server receives no lat or
        // lng.
        if (WLocation.l != null) {
            String lat = String.valueOf(WLocation.l.getLatitude());
            String lng = String.valueOf(WLocation.l.getLongitude());
            params.put("lat", lat);
            params.put("lng", lng);
        }
        JSONObject json = HSRequest.dopost(getRequestUrl(), getRequestUrl(), params);
        if (json != null) {
            try {
                if (json.optBoolean("success")) {
                    if (json.has("data")) {
                        // 需要依次处理出data, 以及city_str两个字段
                        JSONObject jdata = json.getJSONObject("data");
                        if (jdata != null) {
                            if (jdata.has("data")) {
                                arr = jdata.getJSONArray("data");
                            }
                            /*** 解析城市信息 */
                            if (isCityMode && jdata.has("city_str")) {
                                city = jdata.getString("city_str");
                            }
                        }
                    }
                } else {
                    // A response without success flags a known error with the server's reason, and
                    // the result list stays empty.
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
        // If parsing failed or there was no data array, arr is null and an empty list is returned.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject whisperJson;
                try {
                    // An entry that cannot be read is skipped, and the rest of the page is still
                    // parsed.
                    whisperJson = (JSONObject) arr.get(i);
                } catch (JSONException e) {
                    continue;
                }

                W w = HSHelper.convertToW(whisperJson);
                if (w != null) {
                    // City items all share the single city_str from the response and are typed
                    // WCity so they render differently from nearby ones.
                    if (isCityMode) {
                        w.setLocationStr(city);
                        w.setType(W.WType.WCity);
                    } else {
                        w.setType(W.WType.WNearby);
                    }
                    nearby.add(w);
                }
            }
        }
        resultWrapper.setResultData(nearby);
        return resultWrapper;
    }

    @Override
    protected void feedNothing() {
        // The empty-state tip is shown only on the first page while the fragment is attached; a
        // later empty page simply ends paging.
        if(getCurrentPage() == 1 && isAdded()){
            showTipLayout(R.layout.tips_layout_nearby_not_anything);
        }
    }

    @Override
    protected String getRequestUrl() {
        // The endpoint follows the current mode, so changing isCityMode before launchTask changes
        // which feed is fetched.
        return isCityMode ? "https://whisperapp.example/api/whisper/mycity" : "https://whisperapp.example/api/whisper/nearby";
    }

    @Override
    protected HashMap<String, Object> getRequestParams() {
        HashMap<String, Object> params = new HashMap<>();
        HSApplication app = HSApplication.getInstance();
        if ( app.getDid() != null) params.put("did", app.getDid());
        if ( app.getToken() != null) params.put("token", app.getToken());
        params.put("devicetype","1");
        params.put("page", "" + getCurrentPage());
        if(WLocation.l != null){
            String lat = String.valueOf(WLocation.l.getLatitude());
            String lng = String.valueOf(WLocation.l.getLongitude());
            params.put("lat",lat);
            params.put("lng",lng);
        }
        return params;
    }

    //获取到地址
    @Override
    public void gotLocation(Location location) {
        if (!isCityMode) {
            // A fix that arrives after a switch to city mode is ignored, so there is no second
            // refresh.
            launchTask(true, true);
        }
    }

    //失败
    @Override
    public void noLocation() {
        Toast.makeText(AppContext.getContext(), "获取位置失败", Toast.LENGTH_SHORT).show();
        // Falls back to the city feed and forces a refresh, so the user still sees content without
        // location.
        isCityMode = true;
        launchTask(true, true);
    }

    @Override
    protected String getKVCacheKey() {
        return "009";
    }

}
