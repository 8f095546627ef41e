/*
 * Lets the user pick an image for the caller from keyword search results, a tag gallery, the
 * camera or the device's picture gallery, and returns it as a file Uri in the activity result. Tag
 * buttons and the search button send requests through HSRemote. Its onComplete replies (ids 15 and
 * 16) fill galleryData or searchData and their grid adapters, and changeState switches the visible
 * layout. Paging state (searchPage, galleryPage, the refresh flags and the current keyword or tag)
 * is shared between the click handlers, onLoadMore, onRefreshStarted and onComplete. Downloads and
 * picked pictures are written to the one temp file from HSHelper.getTempXSImageFile, and the
 * camera is asked to write there too.
 */
package fm.huisheng.hsnewapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.adapter.BgGridAdapter;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.api.HSRequestListener;
import fm.huisheng.hsnewapp.data.SearchResult;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.ui.FlowLayout;
import fm.huisheng.hsnewapp.ui.LoadMoreGridView;
import fm.huisheng.hsnewapp.ui.MyGridView;
import fm.huisheng.hsnewapp.ui.SquareImageView;
import fm.huisheng.hsnewapp.util.FileUtil;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as listener for HSRemote replies, pull-to-refresh and load-more itself, so every request
 * passes this and onComplete must tell results apart by remote id.
 */
public class SearchActivity extends ActionBarActivity implements HSRequestListener, OnRefreshListener, LoadMoreGridView.OnLoadMoreListener {

	protected MyGridView galleryG;
	private W w = null;
	private ProgressDialog pd = null;
	/**
	 * Starts at -1, which equals STATE_SEARCH, so search mode applies before any result arrives;
	 * only changeState changes it.
	 */
	private int state = -1;
	private RelativeLayout mainLayout = null;
	private RelativeLayout popupLayout = null;
	/**
	 * Kept in the same order as the grid adapters' items, because the item click listener looks up
	 * the tapped position here; a page-1 result replaces the list and later pages append.
	 */
	private ArrayList<SearchResult> searchData = null;
	private ArrayList<SearchResult> galleryData = null;
	
	protected LoadMoreGridView searchGW = null;
	protected GridView searchG = null;
	
	protected LoadMoreGridView galleryGW = null;
	
	protected BgGridAdapter searchAdapter = null;
	protected BgGridAdapter galleryAdapter = null;
	
	/**
	 * Number of the last requested page; a new search, tag tap or refresh resets it to 1, and
	 * onLoadMore raises it before requesting.
	 */
	protected int searchPage = 1;
	protected int galleryPage = 1;
	
	public static final int STATE_SEARCH = -1;
	public static final int STATE_GALLERY = -2;
	
	/**
	 * Last tapped tag and last submitted keyword; while null, load-more and refresh only end the
	 * loading indicator.
	 */
	private String currentTag = null;
	private String currentSearchKeyword = null;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; RESULT_SEARCH is also
	 * used as a request code there.
	 */
	public static int AR_CAMERA = 1;
	public static int AR_GALLERY = 2;
	
	/**
	 * Passed on in the CreateActivity intent; -1 when the starter gave no topic_id.
	 */
	private int mTopicID = -1;
	public static final int RESULT_SEARCH = 1024;
	
	/**
	 * Set by a fresh search or tag tap so the next result replaces the adapter items instead of
	 * appending; onComplete clears it after use.
	 */
	private boolean isRefreshSearchResult = false;
	private boolean isRefreshGalleryResult = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Runtime.getRuntime().gc();
	    setContentView(R.layout.activity_search);
	    
	    // The intent's w wins; the saved bundle is only read when the intent had none.
	    if (getIntent().hasExtra("w")) {
	    	w = (W) getIntent().getSerializableExtra("w");
	    }
	    
	    if (w == null && savedInstanceState != null && savedInstanceState.containsKey("w")) {
	    	w = (W) savedInstanceState.getSerializable("w");
	    }
	    
	    if (getIntent().hasExtra("topic_id")) {
	    	mTopicID = getIntent().getIntExtra("topic_id", -1);
	    }
	    
	    mainLayout = (RelativeLayout) findViewById(R.id.ws_master);
	    popupLayout = (RelativeLayout) findViewById(R.id.ws_gallery_master);
	    
	    initTagList();
	    initGridViews();
	    initSearch();
	    
    }
    
    private void initSearch () {
    	Button searchButton = (Button) findViewById(R.id.ws_search);
    	searchButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Page and refresh flag are reset before the keyword check, so an empty keyword
				// still leaves them reset.
				searchPage = 1;
				isRefreshSearchResult = true;
				String keyword = ((EditText) findViewById(R.id.ws_input)).getText().toString();
				if (keyword == null || keyword.trim().equals("")) {
					Toast.makeText(SearchActivity.this, "搜索词不能为空哦", Toast.LENGTH_SHORT).show();
				} else {
					currentSearchKeyword = keyword;
					HSRemote.remote().search(keyword, searchPage, SearchActivity.this);
					// The dialog field is shared with tag requests and cancelled in onComplete;
					// for a search the user may also dismiss it.
					if (pd == null) {
						pd = new ProgressDialog(SearchActivity.this);
					}
					pd.setMessage("正在搜索图库数据中... ");
					pd.setIndeterminate(true);
					pd.setCancelable(true);
					pd.show();
				
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Uses the focused view's window token, so a view must have focus, such as the
					// input box just read.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
    		
    	});
    }
    
    private void initGridViews () {
    	searchGW = (LoadMoreGridView) findViewById(R.id.ws_grid);
    	searchGW.setOnLoadMoreListener(this);
    	// Each LoadMoreGridView wraps a plain GridView that holds the adapter and click listener;
    	// both report load-more to this activity, and onLoadMore tells them apart by state.
    	searchG = searchGW.getGridView();
    	searchG.setNumColumns(3);
    	
    	galleryGW = (LoadMoreGridView) findViewById(R.id.ws_gallery_grid);
    	galleryGW.setOnLoadMoreListener(this);
    	galleryG = galleryGW.getGridView();
    	galleryG.setNumColumns(3);
    	
    	searchAdapter = new BgGridAdapter(this);
    	galleryAdapter = new BgGridAdapter(this);
    	
    	
    	searchG.setAdapter(searchAdapter);
    	galleryG.setAdapter(galleryAdapter);
    	
    	// One listener serves both grids; state picks the list, so a tap maps to searchData in
    	// search mode and to galleryData in gallery mode.
    	AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// 先把图下载给本地
				SearchResult sr;
				if (state == STATE_SEARCH) {
					sr = searchData.get(position);
				} else {
					sr = galleryData.get(position);
				}
				
				// Downloads the full image into the shared temp file, then returns its Uri to the
				// caller. A non-200 reply or an IO error returns nothing and shows a message.
				AsyncTask<SearchResult, Integer, Long> task = new AsyncTask<SearchResult, Integer, Long> () {
					
					String currentImageURL;
					// Shadows the activity's pd, so the download dialog is separate from the
					// request dialog; it is not cancelable, so the user waits for the download.
					ProgressDialog pd = null;

					@Override
					protected void onPreExecute() {
						pd = new ProgressDialog(SearchActivity.this);
						pd.setMessage("正在加载图片中... ");
						pd.setIndeterminate(true);
						pd.setCancelable(false);
						pd.show();
						
					}
					
					@Override
					protected Long doInBackground(SearchResult... params) {
						SearchResult sr = params[0];
						
						String url = sr.getUrl();
						
						// Kept for onPostExecute, which sends it back as source_url.
						currentImageURL = sr.getUrl();
						
						if (url == null || url.equals("")) {
							return null;
						}
						
						
						
						DefaultHttpClient client = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(url);
						// Connect and read timeouts are both 30000 ms, that is 30 seconds.
						client.getParams().setParameter("http.connection.timeout", 30000);
						client.getParams().setParameter("http.socket.timeout", 30000);
						
						try {
							
							HttpResponse httpResponse = client.execute(httpGet);
							if (httpResponse.getStatusLine().getStatusCode() == 200) {
								HttpEntity httpEntity = httpResponse.getEntity();
								InputStream is = httpEntity.getContent();
								
								// Each download overwrites the same temp file, so only the latest
								// image is kept.
								File tempFile = HSHelper.getTempXSImageFile(getApplicationContext());
								FileOutputStream fos = new FileOutputStream(tempFile);
								byte[] buffer = new byte[8192];
								int count = 0;
								while((count = is.read(buffer)) != -1) {
									fos.write(buffer, 0, count);
								}
								fos.close();
								is.close();
								// Returns the byte count; any non-null value, even 0 for an empty
								// body, counts as success in onPostExecute.
								return tempFile.length();
							}
							
						} catch (FileNotFoundException fnfe) {
							
						} catch (IOException e) {
						
						}
						
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Long result){
						pd.cancel();
						
						// A null result means the download failed: the temp file may hold an
						// older image.
						File tempFile = HSHelper.getTempXSImageFile(getApplicationContext());
						if (result != null) {
							Uri uri = Uri.fromFile(tempFile);
							Intent intent = new Intent(SearchActivity.this, CreateActivity.class);
							intent.putExtra("topic_id", mTopicID);
							intent.setData(uri);
							// When a w was passed in, the caller gets only the image Uri, with no
							// source extras.
							if (w != null) {
								intent.putExtra("w", w);
								Intent backIntent = new Intent();
								backIntent.setData(uri);
								setResult(RESULT_OK, backIntent);
								finish();
							} else {
								// Otherwise the reply also names where the image came from: the
								// last tapped tag and the image's full URL, each only when
								// non-empty.
								Intent backIntent = new Intent();
								
								if (currentTag != null && ! currentTag.equals("")) {
									backIntent.putExtra("source_tag", currentTag);
								}
								
								if (currentImageURL != null && ! currentImageURL.equals("")) {
									backIntent.putExtra("source_url", currentImageURL);
								}
								
								backIntent.setData(uri);
								
								setResult(RESULT_OK, backIntent);
								
								finish();
							}	
						} else {
							Toast.makeText(SearchActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					protected void onCancelled() {
						pd.cancel();
					}
					
				};
				task.execute(sr);
				
			}

    	};
	    
		searchG.setOnItemClickListener(oicl);
		galleryG.setOnItemClickListener(oicl);
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Only a non-null w is saved; onCreate reads it back only when the intent has none.
    	if (w != null) {
    		outState.putSerializable("w", w);
    	}
    }
    
    private void initTagList () {
    	
    	// A comma-separated list saved by the tag-list reply (remote id 27); for example "a,b,c"
    	// gives three buttons. With nothing saved, HSConfig.GALLERY_TAGLIST is used instead.
    	String taglistStr = WPrefs.prefs(this).getString("taglist_str", "");
    	String[] taglist;
    	if (!"".equals(taglistStr)) {
    		taglist = taglistStr.split(",");
    	} else {
    		taglist = HSConfig.GALLERY_TAGLIST;
    	}
    	// The reply to this request is only stored in preferences, so a new list appears the next
    	// time this screen is built, not now.
    	HSRemote.remote().getTagList(this);
    	FlowLayout taglistLayout = (FlowLayout) findViewById(R.id.ws_taglist);
    	
    	View.OnClickListener bOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if (pd == null) {
					pd = new ProgressDialog(SearchActivity.this);
				}
				// Not cancelable, unlike the search dialog, so it stays up until onComplete
				// cancels it.
				pd.setMessage("正在获取图库数据中... ");
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.show();
				
				galleryPage = 1;
				isRefreshGalleryResult = true;
				// The button text is the tag itself; the request always asks for page 1, matching
				// galleryPage.
				String tag = (String) ((Button) v).getText();
				currentTag = tag;
				HSRemote.remote().getByTag(tag, 1, SearchActivity.this);
			}
    		
    	};
    	
    	for (String tag : taglist) {
    		LinearLayout bOuterLayout = new LinearLayout(this);
    		Button b = new Button(this);
    		FlowLayout.LayoutParams fllp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		bOuterLayout.setLayoutParams(fllp);
    		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		b.setLayoutParams(llp);
    		b.setBackgroundResource(R.color.gray_6);
    		
    		// dp2px(10) is the base: the wrapper gets half of it left and right (5 dp) and a fifth
    		// top and bottom (2 dp), while the button itself has no padding.
    		int padding = (int) HSHelper.dp2px(10);
    		b.setPadding(0, 0, 0, 0);
    		
    		b.setTextColor(getResources().getColor(android.R.color.white));
    		b.setText(tag);
    		b.setTextSize(14);
    		b.setOnClickListener(bOnClick);
    		bOuterLayout.setPadding(padding/2, padding / 5, padding/2, padding/5);
    		bOuterLayout.addView(b);
    		taglistLayout.addView(bOuterLayout);
    	}
    }
    
    @Override
    public void onComplete(int remoteId, final boolean success, final JSONObject json) {
    	// 15: images by tag, 16: keyword search, 27: tag list
    	if (remoteId == 15) {
	    	runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					
					if (pd != null) pd.cancel();
					// Ends load-more on both grids whatever the outcome, so a failed page does not
					// leave a loading indicator running.
					refreshDone();
					
		    		if (success) {
		    			try {
			    			// The switch to the gallery layout comes before parsing, so a JSON
			    			// error still leaves the gallery panel showing.
			    			changeState(STATE_GALLERY);
			    			JSONArray imgs = json.getJSONObject("data").getJSONArray("imgs");
			    			
			    			ArrayList<SearchResult> d = new ArrayList<SearchResult>();
			    			// Page 1 starts a new list, so galleryData stays in step with the
			    			// adapter; for example, page 1 with 20 images and then page 2 with 20
			    			// give 40 entries at positions 0 to 39.
			    			if (galleryPage == 1) {
			    				galleryData = new ArrayList<SearchResult>();
			    			}
			    			for(int i = 0; i < imgs.length(); i++) {
			    				SearchResult oneResult = new SearchResult();
			    				oneResult.setState(STATE_GALLERY);
			    				oneResult.setThumbUrl(((JSONObject) imgs.get(i)).getString("turl"));
			    				oneResult.setUrl(((JSONObject) imgs.get(i)).getString("url"));
			    				d.add(oneResult);
			    				galleryData.add(oneResult);
			    			}
			    			Log.v("hslog","parsing data " + imgs.length());
			    			if (isRefreshGalleryResult) {
			    				galleryAdapter.refreshNewItemsData(d);
			    				isRefreshGalleryResult = false;
			    			} else {
			    				galleryAdapter.appendItemsData(d);
			    			}
			    			
			    			// Fewer than 20 items after a non-empty page asks the grid for another
			    			// page right away.
			    			if (imgs.length() != 0 && galleryAdapter.getCount() < 20) {
			    				galleryGW.startLoadMore();
			    			}
			    			
		    			} catch (JSONException e) {
		    				Log.v("hslog", "json parse err on STATE_GALLERY");
		    			}
		    		} else {
		    			Log.v("hslog", "jsont");
		    			HSHelper.jsonT(json);
		    		}
	    		
				}
	    	});
    	
    	} else if (remoteId == 16) {
    		
    		runOnUiThread(new Runnable(){
    			
				@Override
				public void run() {
					
					if (pd != null) pd.cancel();
					refreshDone();
					
					if (success) {
						try {
							// A search hides the tag panel and shows the result grid; nothing in
							// this class shows the tag panel again.
							findViewById(R.id.ws_tag_panel).setVisibility(View.GONE);
							findViewById(R.id.ws_grid).setVisibility(View.VISIBLE);
							
							changeState(STATE_SEARCH);
							ArrayList<SearchResult> d = new ArrayList<SearchResult>();
							JSONArray imgs = json.getJSONObject("data").getJSONArray("imgs");
							if (searchPage == 1) {
								searchData = new ArrayList<SearchResult>();
							}
							for(int i = 0; i < imgs.length(); i++) {
				    			SearchResult oneResult = new SearchResult();
				    			oneResult.setState(STATE_SEARCH);
				    			oneResult.setThumbUrl(imgs.getJSONObject(i).getString("turl"));
				    			oneResult.setUrl(imgs.getJSONObject(i).getString("url"));
				    			d.add(oneResult);
				    			searchData.add(oneResult);
							}
							Log.v("hslog", "parsing data " + imgs.length());
							
							if (isRefreshSearchResult) {
								searchAdapter.refreshNewItemsData(d);
								isRefreshSearchResult = false;
							} else {
								searchAdapter.appendItemsData(d);
							}
							
							// Same rule as the gallery branch: a short non-empty result asks for
							// more, and an empty page stops the chain.
							if (imgs.length() != 0 && searchAdapter.getCount() < 20) {
								searchGW.startLoadMore();
							}
				    		
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						HSHelper.jsonT(json);
					}
				}
    			
    		});
    	
       	} else if (remoteId == 27) {
			try {
				// Each array element is read as a string; for example ["a","b"] joins to "a,b". A
				// null or empty join result is not saved, so the previous list stays.
				JSONArray arr = json.getJSONArray("data");
				List<String> tags = new ArrayList<String>();
				for (int i = 0; i < arr.length(); i++) {
					String tag = arr.getString(i);
					tags.add(tag);
				}
				String taglistStr = HSHelper.join(",", tags);
				if (taglistStr != null && !"".equals(taglistStr)) {
					WPrefs.prefs(this).edit().putString("taglist_str", taglistStr).commit();
				}
				Log.v("hslog", "new tag list:" + taglistStr);
			} catch (JSONException e1) {
				Log.v("hslog", e1.getMessage());
			}
		}
	}

	/**
	 * Bound from the layout; in gallery mode it returns to the search layout, otherwise it closes
	 * the screen without setting a result here.
	 */
	public void back(View view) {
		if (state == STATE_GALLERY) {
			changeState(STATE_SEARCH);
		} else {
			finish();
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled child leaves this screen open.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		
		// A non-cancelled result for RESULT_SEARCH closes this screen too, without setting a
		// result here.
		if (requestCode == RESULT_SEARCH) {
			finish();
		}
		
		// A photo or a picked picture goes back in the shared temp file, as a downloaded image does.
		if (requestCode == AR_CAMERA || requestCode == AR_GALLERY) {
			File tempFile = HSHelper.getTempXSImageFile(getApplicationContext());
			if (requestCode == AR_GALLERY) {
				try {
					// data.getData() is the picked item's Uri; its content is copied through a
					// file descriptor into the temp file.
					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(data.getData(), "r");
					FileUtil.copyFdToFile(pfd.getFileDescriptor(), tempFile);
					pfd.close();
				} catch (IOException e) {
					Toast.makeText(this, "获取文件出错", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// For the camera no copy is needed, since imageCapUri was built from the temp file the
			// photo was written to.
			Intent backIntent = new Intent();
			backIntent.setData(Uri.fromFile(tempFile));
			setResult(RESULT_OK, backIntent);
			finish();
		}
	}
	
	/**
	 * Any value other than STATE_GALLERY shows the search layout.
	 */
	public void changeState(int state) {
		this.state = state;
		if (state == STATE_GALLERY ) {
			popupLayout.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		} else {
			mainLayout.setVisibility(View.VISIBLE);
			popupLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ends loading on both grids, whichever one started it.
	 */
	public void refreshDone() {
		galleryGW.onLoadMoreComplete();
		searchGW.onLoadMoreComplete();
	}

	@Override
	public void onResume(){
		super.onResume();
		// The page start here pairs with the page end in onPause, so the timing covers only the
		// time this screen is in front.
		MobclickAgent.onPageStart("SearchScreen");
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("SearchScreen");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
	}
	/**
	 * Static, so the Uri is built on the first camera call and then reused by every later call and
	 * instance.
	 */
	private static Uri imageCapUri;
	private static String  filePath;
	public void camera(View view) {
		
		Intent cameraIntent;
		if (imageCapUri == null) {
			File file = HSHelper.getTempXSImageFile(
					getApplicationContext());
			filePath = file.getPath();
			imageCapUri = Uri.fromFile(file);
			cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to imageCapUri.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapUri);

		} else {
			cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapUri);
			
		}
		
		// Records the photo source app-wide before launching; gallery sets the other type.
		HSApplication.getInstance().setPhotoType(HSConfig.PHOTO_TYPE_CAMERA);
		
		startActivityForResult(cameraIntent, AR_CAMERA);
		
	}
	
	public void gallery(View view) {
		// Picks from the device's external images; the reply is handled under AR_GALLERY.
		Intent pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		HSApplication.getInstance().setPhotoType(
				HSConfig.PHOTO_TYPE_LOCAL_GALLERY);
		
		startActivityForResult(pickIntent, AR_GALLERY);
	}
	
	
	class SearchAdapter extends BaseAdapter {

		private List<WeakReference<Bitmap>> pool = new ArrayList<WeakReference<Bitmap>> ();
		
		private int state;
		
		public SearchAdapter(int state) {
			this.state = state;
		}
		
		@Override
		public int getCount() {
			return state == STATE_SEARCH ? (searchData == null ? 0 : searchData.size()) : (galleryData == null ? 0 : galleryData.size());
		}

		@Override
		public Object getItem(int position) {
			return state == STATE_SEARCH ? searchData.get(position) : galleryData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				SquareImageView iv = new SquareImageView(SearchActivity.this);
				iv.mode = SquareImageView.SQUARE_WIDTH;
				iv.setPadding(4, 4, 4, 4);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView = iv;
			}
			
			SearchResult sr = (SearchResult) getItem(position);
			
			HSApplication.getInstance().imageLoader.displayImage(sr.getThumbUrl(), (SquareImageView) convertView, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					pool.add(new WeakReference<Bitmap>(loadedImage));
				}
				
			});
			
			
			return convertView;
		}
		
		public void clearImageMemory() {
			if (pool != null && pool.size() > 0) {
				for (WeakReference<Bitmap> bRef : pool) {
					Bitmap b = bRef.get();
					if (b != null && ! b.isRecycled()) {
						b.recycle();
					}
				}
			}
		}
		
	}

	@Override
	public void onRefreshStarted(View view) {
		// Pull-to-refresh restarts at page 1 for whichever mode is showing, reusing the last
		// keyword or tag.
		if (state == STATE_SEARCH) {
			searchPage = 1;
			if (currentSearchKeyword != null) {
				HSRemote.remote().search(currentSearchKeyword, searchPage, this);
			} else {
				refreshDone();
			}
		} else {
			galleryPage = 1;
			if (currentTag != null) {
				HSRemote.remote().getByTag(currentTag, galleryPage, this);
			} else {
				refreshDone();
			}
		}
	}

	@Override
	public void onLoadMore() {

		if (state == STATE_SEARCH) {
			// The page is raised before the request, so after page 1 the first load asks for page
			// 2; without a keyword it only ends the indicator, though the counter has still moved.
			searchPage ++;

			if (currentSearchKeyword != null) {
				HSRemote.remote().search(currentSearchKeyword, searchPage, this);
			} else {
				refreshDone();
			}

		} else {
			galleryPage ++;	

			if (currentTag != null) {
				HSRemote.remote().getByTag(currentTag, galleryPage, this);
			} else {
				refreshDone();
			}
		}

	}

}
