/*
 * Shows one category's items in two swipeable tabs, one per list, with an action bar dropdown for
 * switching categories. The category list comes from the fragment arguments or, when those lack
 * it, from a background request. The selected id lives in the static mCategoryID and the name in
 * sCurrentCategoryName. The static nested list fragments read both when they build requests and
 * statistics labels. Changing the dropdown reloads both lists through the child references that
 * the pager adapter keeps current, so those children must exist before a category change arrives.
 */
package fm.huisheng.hsnewapp.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.api.ApiResponse;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.Category;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.ui.PagerSlidingTabStrip;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

  /**
   * Static, so every instance and both nested fragments share one value, which they send as
   * category_id. It defaults to 1 until the arguments or a dropdown selection replace it.
   */
  private static int mCategoryID = 1;

  public static final String BUNDLE_PARAMS_CATEGORIES = "bundle_params_categories";
  public static final String BUNDLE_PARAMS_CATEGORY_ID = "bundle_params_category_id";

  /**
   * Set by MyPagerAdapter in getItem and instantiateItem, and used by the navigation listener to
   * reload both lists.
   */
  private HotFragment mHotFragment = null;
  private NewestFragment mNewestFragment = null;

  private PagerSlidingTabStrip tabs;
  private ViewPager pager;

  /**
   * Non-null only when setArguments supplied it or FeedCategoryTask has finished. initViews
   * indexes it by dropdown position.
   */
  private List<Category> categories;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Arguments that already carry categories skip the network fetch. Otherwise the dropdown is
    // built only after FeedCategoryTask returns.
    if(categories != null) {
      initViews();
    } else {
      new FeedCategoryTask().execute();
    }
  }

  /**
   * Dropdown positions match indices in categories, so itemPosition maps straight back to a
   * Category in the listener.
   */
  private void initViews() {
    List<String> names = new ArrayList<String>();
    for(int i=0;i<categories.size();i++) {
      names.add(categories.get(i).getName());
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner_category, names);

    ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        int cid = categories.get(itemPosition).getId();
        sCurrentCategoryName = categories.get(itemPosition).getName();
        // Both lists reload only when the id actually changes. If the selection initViews makes
        // below fires this listener, the ids already match and nothing reloads.
        if(mCategoryID != cid) {
          mCategoryID = cid;
          mHotFragment.launchTask(true, true);
          mNewestFragment.launchTask(true, true);
        }
        return false;
      }
    });

    // Preselects the entry whose id equals mCategoryID. For example, with ids [3, 7] and
    // mCategoryID 7, position 1 is selected and its name stored. There is no break, so a duplicate
    // id selects its last match. With no match, nothing is preselected and the name keeps its
    // earlier value.
    for(int i=0;i<categories.size();i++) {
      Category cate = categories.get(i);
      if(cate.getId() == mCategoryID) {
        actionBar.setSelectedNavigationItem(i);
        sCurrentCategoryName = categories.get(i).getName();
      }
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_category, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    pager = (ViewPager)view.findViewById(R.id.pager);
    tabs = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);

    // With only two pages, a limit of 3 keeps both list fragments alive while the user swipes
    // between tabs.
    pager.setOffscreenPageLimit(3);
    pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

    // Converts 4dp to pixels for the current screen; at density 2.0 this gives 8px.
    final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    pager.setPageMargin(pageMargin);

    // The strip reads its tab titles from the adapter's getPageTitle.
    tabs.setViewPager(pager);

  }




  /**
   * Reads the category id and the serialized List<Category> from the bundle.
   */
  @Override
  public void setArguments(Bundle bundle) {
    // Writes the shared static id, so it affects every CategoryFragment and both nested lists, not
    // just this instance.
    mCategoryID = bundle.getInt(BUNDLE_PARAMS_CATEGORY_ID, 1);
    // A null result here makes onActivityCreated fetch the list over the network instead.
    categories = (List<Category>)bundle.getSerializable(BUNDLE_PARAMS_CATEGORIES);
  }

  private void setHomeIcon(String imageLink) {
    // loadImageSync returns only once the bitmap is loaded, so the calling thread waits before the
    // icon is set.
    Bitmap bitmap = HSApplication.getInstance().imageLoader.loadImageSync(imageLink);
    ((ActionBarActivity) getActivity()).getSupportActionBar().setIcon(new BitmapDrawable(bitmap));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with onPageEnd in onPause under the same screen name, so analytics measures the time
    // this screen is visible.
    MobclickAgent.onPageStart("CategoryScreen");
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("CategoryScreen");
  }


  /**
   * Posts an empty parameter map and asks ApiResponse to read the data as a Category list through
   * a Jackson TypeReference. The result is handed to onPostExecute on the main thread.
   */
  class FeedCategoryTask extends AsyncTask<Void, Void, List<Category>> {

    @Override
    protected List<Category> doInBackground(Void... params) {
      String url = "https://whisper.example/api/category/li";
      Map<String, String> postParams = new HashMap<String, String>();

      String response = HSRequest.post(null, url, postParams);
      ApiResponse<List<Category>> apiResponse = new ApiResponse<List<Category>>(response);
      return apiResponse.getData(new TypeReference<List<Category>>() {});
    }

    @Override
    protected void onPostExecute(List<Category> cates) {
      // A null or empty list leaves the action bar untouched, and nothing retries.
      if(cates == null || cates.size() < 1) {
        return;
      }
      // The fragment may have been detached while the request ran, and initViews needs
      // getActivity.
      if(isAdded()) {
        categories = cates;
        initViews();
      }
    }
  }



  /**
   * Hot list for the selected category. Its cache key differs from NewestFragment's, and it
   * fetches a page of items from its own endpoint.
   */
  public static class HotFragment extends WFragment {

    @Override
    protected String getKVCacheKey() {
      return "001";
    }

    @Override
    protected PostResult feedShowData() {


      Statistics.PageView.SpecificPage.event("category_hot");
      // The statistics label joins the shared category name with a fixed suffix, so it reads
      // "null" plus the suffix before any name has been set.
      Statistics.PageView.CategoryPage.event(sCurrentCategoryName+" - 最热");


      PostResult resultWrapper = new PostResult();
      ArrayList<ShowData> result = new ArrayList<ShowData>();

      String url = getRequestUrl();
      Map<String, String> params = new HashMap<String, String>();
      HSApplication hsApplication = HSApplication.getInstance();
      if (hsApplication.getDid() != null) {
        params.put("did", hsApplication.getDid());
      }
      if (hsApplication.getToken() != null) {
        params.put("token", hsApplication.getToken());
      }
      // Read at request time, so a fetch launched after a dropdown change asks for the newly
      // selected category.
      params.put("category_id", String.valueOf(mCategoryID));
      params.put("devicetype", "1");
      params.put("page", String.valueOf(getCurrentPage()));


      JSONObject response = HSRequest.dopost(getRequestUrl(), url, params);

      // A null response flags a network error. A false success flags a known error with an
      // optional reason. A true success with data takes the inner data.data array. A response
      // without "success" sets no flag and yields an empty list. Parse exceptions are logged, and
      // whatever flags were already set are kept.
      JSONArray whispers = null;
      try {
        if(response != null) {
          if(response.has("success")) {
            if(response.getBoolean("success")) {
              if(response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                whispers = data.getJSONArray("data");
              }
            }else {
              resultWrapper.setKnowError(true);
              if(response.has("error")) {
                resultWrapper.setKnowErrorReason(response.getString("error"));
              }
            }
          }
        }else {
          resultWrapper.setNetworkError(true);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

      if(whispers != null) {
        // Elements that cannot be read are skipped, and items that HSHelper.convertToW turns into
        // null are dropped, so the result can be shorter than the array.
        for(int i=0;i<whispers.length();i++) {

          JSONObject j = null;
          try {
            j = (JSONObject)whispers.get(i);
          } catch (JSONException e) {
            continue; // skip this element
          }

          W w = HSHelper.convertToW(j);
          if(w != null) {
            w.setType(W.WType.WLatest);
            Log.v("devlog", "added w is " + w);
            result.add(w);
          }

        }
      }
      // Always set, even when empty, so the caller never gets a null list from this method.
      resultWrapper.setResultData(result);

      return resultWrapper;
    }

    @Override
    protected String getRequestUrl() {
      return "https://whisper.example/api/category/hotWhisperList";
    }

    @Override
    protected HashMap<String, Object> getRequestParams() {
      // Holds the same keys as the map feedShowData posts, but typed as Object values.
      HashMap<String, Object> params = new HashMap<String, Object>();
      HSApplication hsApplication = HSApplication.getInstance();
      if (hsApplication.getDid() != null) {
        params.put("did", hsApplication.getDid());
      }
      if (hsApplication.getToken() != null) {
        params.put("token", hsApplication.getToken());
      }
      params.put("category_id", String.valueOf(mCategoryID));
      params.put("devicetype", "1");
      params.put("page", String.valueOf(getCurrentPage()));

      return params;
    }

  }



  /**
   * Newest list. It follows HotFragment's flow but uses its own cache key, endpoint and statistics
   * labels.
   */
  public static class NewestFragment extends WFragment {


    @Override
    protected String getKVCacheKey() {
      return "002";
    }

    @Override
    protected PostResult feedShowData() {

      Statistics.PageView.SpecificPage.event("category_latest");
      Statistics.PageView.CategoryPage.event(sCurrentCategoryName+" - 最新");

      PostResult resultWrapper = new PostResult();

      ArrayList<ShowData> result = new ArrayList<ShowData>();

      String url = getRequestUrl();
      Map<String, String> params = new HashMap<String, String>();
      HSApplication hsApplication = HSApplication.getInstance();
      if (hsApplication.getDid() != null) {
        params.put("did", hsApplication.getDid());
      }
      if (hsApplication.getToken() != null) {
        params.put("token", hsApplication.getToken());
      }
      params.put("category_id", String.valueOf(mCategoryID));
      params.put("devicetype", "1");
      params.put("page", String.valueOf(getCurrentPage()));


      JSONObject response = HSRequest.dopost(getRequestUrl(), url, params);

      JSONArray whispers = null;
      try {
        if(response != null) {
          if(response.has("success")) {
            if(response.getBoolean("success")) {
              if(response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                whispers = data.getJSONArray("data");
              }
            }else {
              resultWrapper.setKnowError(true);
              if(response.has("error")) {
                resultWrapper.setKnowErrorReason(response.getString("error"));
              }
            }
          }
        }else {
          resultWrapper.setNetworkError(true);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

      if(whispers != null) {
        for(int i=0;i<whispers.length();i++) {

          JSONObject j = null;
          try {
            j = (JSONObject)whispers.get(i);
          } catch (JSONException e) {
            continue; // skip this element
          }

          W w = HSHelper.convertToW(j);
          if(w != null) {
            w.setType(W.WType.WLatest);
            Log.v("devlog", "added w is " + w);
            result.add(w);
          }

        }
      }
      resultWrapper.setResultData(result);

      return resultWrapper;
    }

    @Override
    protected String getRequestUrl() {
      return "https://whisper.example/api/category/whisperList";
    }

    @Override
    protected HashMap<String, Object> getRequestParams() {
      HashMap<String, Object> params = new HashMap<String, Object>();
      HSApplication hsApplication = HSApplication.getInstance();
      if (hsApplication.getDid() != null) {
        params.put("did", hsApplication.getDid());
      }
      if (hsApplication.getToken() != null) {
        params.put("token", hsApplication.getToken());
      }
      params.put("category_id", String.valueOf(mCategoryID));
      params.put("devicetype", "1");
      params.put("page", String.valueOf(getCurrentPage()));

      return params;
    }
  }









  /**
   * Set by initViews and the navigation listener, and read by both nested fragments for
   * statistics. It stays null until one of those runs.
   */
  private static String sCurrentCategoryName;

  /**
   * A fixed two-page adapter: position 0 is the hot list and position 1 is the newest list.
   */
  public class MyPagerAdapter extends FragmentStatePagerAdapter {
    private final String[] TITLES = {"热门", "最新"};

    public MyPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return TITLES[position];
    }

    @Override
    public int getCount() {
      return TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
      // Positions above 1 would return null, but getCount limits the pager to 0 and 1.
      WFragment f = null;
      switch (position) {
        case 0:
          mHotFragment = new HotFragment();
          f = mHotFragment;
          break;
        case 1:
          mNewestFragment = new NewestFragment();
          f = mNewestFragment;
          break;
        default:
          break;
      }
      return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Pages the pager restores come back without getItem, so the fields take what it holds.
      Object f = super.instantiateItem(container, position);
      // Any position other than 0 is treated as the newest page, which holds because getCount is
      // 2.
      if (position == 0) {
        mHotFragment = (HotFragment) f;
      } else {
        mNewestFragment = (NewestFragment) f;
      }
      return f;
    }

    @Override
    public int getItemPosition(Object object) {
      // Returning POSITION_NONE makes the pager drop and recreate its pages whenever the adapter
      // reports a data change, instead of keeping the existing fragments.
      return POSITION_NONE;
    }
  }
}
