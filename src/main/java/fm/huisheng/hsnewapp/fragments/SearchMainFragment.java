/*
 * Searches a remote background-image gallery by keyword and shows the hits in a three-column grid.
 * The search button resets to page 1, calls HSRemote.remote().search with this fragment as
 * listener, shows a progress dialog and hides the keyboard; onComplete for remote id 16 closes the
 * dialog, turns each returned image into a SearchResult and hands the list to BgGridAdapter. The
 * camera and gallery buttons launch external activities for a result using AR_CAMERA and
 * AR_GALLERY. The load-more and pull-to-refresh callbacks are implemented with empty bodies.
 */
package fm.huisheng.hsnewapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.adapter.BgGridAdapter;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.api.HSRequestListener;
import fm.huisheng.hsnewapp.data.SearchResult;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.ui.MyGridView;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SearchMainFragment extends Fragment implements
	View.OnClickListener, HSRequestListener, OnRefreshListener, LoadMoreGridView.OnLoadMoreListener
{
	private LinearLayout mBtnBack;
	private ImageButton mBtnGallery, mBtnCamera;
	private Button mBtnSearch;
    private EditText mSearchEdit;
	/**
	 * Request codes passed to startActivityForResult for the camera and gallery pickers.
	 */
	public static int AR_CAMERA = 1, AR_GALLERY = 2;
	/**
	 * Static, so the capture file and its URI are created once per process and shared by every
	 * instance and every later camera tap.
	 */
	private static Uri imageCapUri;
	private static String filePath;

	/**
	 * Selects the branch in onComplete: page 1 replaces the grid's items, any other page appends
	 * to them.
	 */
	protected int searchPage = 1;

    protected LoadMoreGridView searchGW = null;
    protected MyGridView searchG = null;
    protected BgGridAdapter searchAdapter = null;

	private String currentTag = null;
	private String currentSearchKeyword = null;
	private ProgressDialog pd= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_search_main, null);

		mBtnBack = (LinearLayout) root.findViewById(R.id.ws_back_container);
		mBtnGallery = (ImageButton) root.findViewById(R.id.ws_btn_tab_gallery);
		mBtnCamera = (ImageButton) root.findViewById(R.id.ws_btn_tab_camera);
		mBtnSearch = (Button)root.findViewById(R.id.ws_search);
		mSearchEdit = (EditText) root.findViewById(R.id.ws_input);

		mBtnBack.setOnClickListener(this);
		mBtnCamera.setOnClickListener(this);
		mBtnGallery.setOnClickListener(this);
		mBtnSearch.setOnClickListener(this);

        searchGW = (LoadMoreGridView)root.findViewById(R.id.ws_grid);
        searchGW.setOnLoadMoreListener(this);
        searchG = searchGW.getGridView();
        // Fixed at three columns in code.
        searchG.setNumColumns(3);
        searchAdapter = new BgGridAdapter(this.getActivity());
        searchG.setAdapter(searchAdapter);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onClick(View v)
	{
		// One listener serves every button, so the clicked view is matched by identity against the
		// stored fields.
		if (v == mBtnCamera)
		{
			if (imageCapUri == null)
			{
				File file = HSHelper.getTempXSImageFile(getActivity().getApplicationContext());
				filePath = file.getPath();
				imageCapUri = Uri.fromFile(file);
			}
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to imageCapUri.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapUri);
			startActivityForResult(cameraIntent, AR_CAMERA);
		}else if( v == mBtnGallery ) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, AR_GALLERY);
		}else if( v == mBtnSearch ) {
			searchPage = 1;
			String keyword = mSearchEdit.getText().toString();
			// A keyword that is blank after trimming is rejected with a toast; an accepted one is
			// sent and stored untrimmed, so "  cat " goes out with its spaces.
			if (keyword != null && !keyword.trim().equals("")) {
				currentSearchKeyword = keyword;
				HSRemote.remote().search(keyword, searchPage, this);
				// The dialog is created once and reused for later searches.
				if (pd == null) {
					pd = new ProgressDialog(getActivity());
				}
				pd.setMessage("正在搜索图库数据中... ");
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.show();

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			}else {
				Toast.makeText(getActivity(), "搜索词不能为空哦", Toast.LENGTH_SHORT).show();
			}
		}
	}

    @Override
    public void onLoadMore() {
    }

	@Override
	public void onRefreshStarted(View view)
	{
	}

	@Override
	public void onComplete(int remoteId, boolean success, JSONObject json)
	{
		// 16: background image search result
		if (remoteId == 16) {
			if (pd != null) {
				// Cancelled before success is checked, so the dialog closes on failure as well.
				pd.cancel();
			}
			if (success)
			{
				try
				{
					JSONObject data = json.getJSONObject("data");
					JSONArray imgs = data.getJSONArray("imgs");
					String tPf = data.getString("t_pf");
					String aPf = data.getString("a_pf");
					ArrayList<SearchResult> searchData = null;
					if (searchPage == 1)
					{
						searchData = new ArrayList<SearchResult>();
					}
					for (int i = 0; i < imgs.length(); i++)
					{
						SearchResult oneResult = new SearchResult();
						oneResult.setState(1);
						// Each entry in imgs is a base string that gets the t_pf suffix for the
						// thumbnail and a_pf for the full image; a base "p1" with t_pf "_s" and
						// a_pf "_l" gives thumbnail "p1_s" and url "p1_l".
						oneResult.setThumbUrl(imgs.getString(i) + tPf);
						oneResult.setUrl(imgs.getString(i) + aPf);
						searchData.add(oneResult);
					}
					Log.v("hsapp", "parsing data " + imgs.length());

					// A first page replaces the items of an earlier search; later pages are added.
					if (searchPage == 1) {
						searchAdapter.refreshNewItemsData(searchData);
					} else {
						searchAdapter.appendItemsData(searchData);
					}
				} catch (JSONException e)
				{
					// A malformed response is only logged, and the grid keeps its earlier items.
					Log.v("hsapp", "json parse err on STATE_GALLERY");
				}
			} else
			{
				Log.v("hsapp", "jsont");
				// On failure the raw response is handed to HSHelper.jsonT.
				HSHelper.jsonT(json);
			}
		}
	}

}
