/*
 * Feeds a ViewPager with one WFullCell page per post in a shared list. instantiateItem builds a
 * cell and loads its image asynchronously. If the post is marked as a comment, an AsyncTask
 * fetches the parent post and shows its thumbnail, which opens a detail screen when tapped.
 * destroyItem frees the page's bitmaps and detaches the view. setPrimaryItem records the visible
 * cell for getCurrentView.
 */
package fm.huisheng.hsnewapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;
import fm.huisheng.hsnewapp.widget.WFullCell;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one full-screen cell per post. Every loaded bitmap is kept weakly in pool so
 * clearImageMemory can recycle it while destroyed pages still free theirs.
 */
public class WPagerAdapter extends PagerAdapter
{
	Context context;
	List<W> whispers;
	
	int position;
	public View.OnTouchListener touchListener;
	/**
	 * The post at the starting position, or null when that position is past the end of the list.
	 */
	W whisper;
	
	int page;

	private WFullCell currentView = null;

	/**
	 * Bitmaps are appended on each load, held only weakly. clearImageMemory recycles those still
	 * reachable but leaves them in the list.
	 */
	private List<WeakReference<Bitmap>> pool = new ArrayList<WeakReference<Bitmap>>();

	public WPagerAdapter(Context context, List<W> whispers, int position, final int page, View.OnTouchListener touchListener)
	{
		this.context = context;
		this.whispers = whispers;
		this.position = position;
		this.touchListener = touchListener;
		whisper = getItem(position);
		this.page = page;

	}
	
	@Override
	public int getCount()
	{
		// A null list gives zero pages.
		return (whispers == null)?0:whispers.size();
	}
	
	public W getItem(int index){
		// Guards only the upper bound: an index at or past the end gives null.
		return (index<whispers.size())?whispers.get(index):null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Matches by the W instance each cell holds, not by view identity.
		return ((WFullCell) view).getW() == ((WFullCell)object).getW();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		MyLog.i("WPagerAdapter destroyItem()");
		WFullCell wfc = (WFullCell)object;

		// The drawing cache is recycled and the bitmap cleared, so the detached view no longer
		// holds either one.
		Bitmap fullImageCache = wfc.getFullImage().getDrawingCache();
		if (fullImageCache != null && !fullImageCache.isRecycled())
		{
			MyLog.i("full bitmap recycle");
			fullImageCache.recycle();
		}
		wfc.getFullImage().setImageBitmap(null);

		Bitmap parentImageCache = wfc.getParentImage().getDrawingCache();
		if (parentImageCache != null && !parentImageCache.isRecycled())
		{
			MyLog.i("parent bitmap recycle");
			parentImageCache.recycle();
		}
		wfc.getParentImage().setImageBitmap(null);
		container.removeView(wfc);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, int position)
	{

		final WFullCell fullCell = new WFullCell(context);
		fullCell.setLayoutParams(new ViewPager.LayoutParams());
		fullCell.setOnTouchListener(touchListener);
		// Uses get directly, so position must lie within the list.
		fullCell.setW(whispers.get(position));
		// The loader's loading placeholder shows until onLoadingComplete swaps in the bitmap.
		fullCell.getFullImage().setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
		HSApplication.getInstance().imageLoader.loadImage(whispers.get(position).getUrl(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Recorded in pool so clearImageMemory can later recycle it.
				pool.add(new WeakReference<Bitmap>(loadedImage));
				fullCell.getFullImage().setImageBitmap(loadedImage);
			}
		});
		if (whispers.get(position).isShowParent())//判断是不是被评论了
		{
			final int wid = whispers.get(position).getCommentToId();//获取评论ID

			// 获取被评论的悄悄
			new AsyncTask<Void, Void, W>() {
				@Override
				protected W doInBackground(Void... params) {
					W commentW = null;
					String url = "https://app.example/api/whisper/w";
					Map<String, String> paras = new HashMap<String, String>();
					HSApplication hsApp = HSApplication.getInstance();
					// did and token are sent only when present; wid is always sent.
					if (hsApp.getDid() != null) {
						paras.put("did", hsApp.getDid());
					}
					if (hsApp.getToken() != null) {
						paras.put("token", hsApp.getToken());
					}
					paras.put("wid", "" + wid);

					JSONObject jsonObject = HSRequest.dopost(null, url, paras);
					try {
						// A JSONException leaves commentW null, and onPostExecute then does
						// nothing.
						commentW = HSHelper.convertToW(jsonObject.getJSONObject("data"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return commentW;
				}

				@Override
				protected void onPostExecute(final W w) {
					if (w == null)
						return;
					else {
						w.setShowParent(true);
						if (fullCell != null) {
							fullCell.showParentW();
							fullCell.getParentImage().setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
							// Loads the parent image with a fixed query suffix appended to its
							// URL.
							HSApplication.getInstance().imageLoader.loadImage(w.getUrl() + "?imageView/1/w/320/h/320", new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									pool.add(new WeakReference<Bitmap>(loadedImage));
									fullCell.getParentImage().setImageBitmap(loadedImage);
								}
							});
							fullCell.getParentImage().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									List<W> list = new ArrayList<W>();
									list.add(w);
									Bundle bundle = new Bundle();
									// Opens the detail screen on a one-item list holding only the
									// parent post, at position 0.
									bundle.putSerializable("bundle_params_serializable_whisper_list", (Serializable) list);
									bundle.putInt("bundle_params_list_position", 0);
									bundle.putInt("bundle_params_page", 1);
									bundle.putInt("bundle_params_whisper_type", W.WType.WLatest.ordinal());
									FragmentUtil.replaceFragment(
											((FragmentActivity) context).getSupportFragmentManager(),
											R.id.layout_fragment_container, new WDetailFragment(), bundle);
								}
							});
						}
					}
				}
			}.execute();
		}
		else
			fullCell.getParentImage().setVisibility(View.GONE);
		// Adds the cell at child index 0.
		container.addView(fullCell, 0);
		return fullCell;
	}
    

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		
        // The ViewPager calls this whenever the visible page changes.
        currentView = (WFullCell) object;
	}

	public WFullCell getCurrentView()
	{
		return currentView;
	}

	public void clearImageMemory()
	{
		MyLog.i("WPagerAdapter clearImageMemory begin... ");
		// Recycled bitmaps stay in pool. A later call skips them through the isRecycled check.
		if (pool != null && pool.size() > 0)
		{
			for (WeakReference<Bitmap> bRef:pool)
			{
				Bitmap bmp = bRef.get();
				MyLog.i("WPagerAdapter clearImageMemory found one ... ");
				if (bmp != null && !bmp.isRecycled())
				{
					MyLog.i("WPagerAdapter clearImageMemory success ...");
					bmp.recycle();
				}
				else
					MyLog.i("WPagerAdapter clearImageMemory failure ... ");
			}
		}
	}

}
