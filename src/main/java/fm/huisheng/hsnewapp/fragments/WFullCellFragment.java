/*
 * Shows one whisper full-screen as a pager cell and, when that whisper is a reply, fetches and
 * shows the whisper it replies to. The W arrives through setArguments or, when the system
 * recreates the page, from getArguments in onViewCreated. onCreateView only inflates the layout
 * and hides the parent views. onViewCreated then fills the cell according to the global show mode:
 * an image from the app image loader, or, in minimalist mode, a background color with centered
 * text. When the W asks for its parent, an AsyncTask posts the parent id, and onPostExecute
 * reveals the parent views through showParentW and sets a click that opens the parent in
 * WDetailFragment.
 */
package fm.huisheng.hsnewapp.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshBgColor;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WShowMode;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFullCellFragment extends Fragment
{
    private ImageView mFullImage;
    private TextView mFullText;
    /**
     * The whisper this cell shows. It stays null if no arguments carried one, and then
     * onViewCreated skips statistics, image loading and the parent lookup.
     */
    private W w;
    private ImageView mParentImage;
    private TextView mParentText;
    /**
     * Kept until onViewCreated, which puts it on the root view, so setOnTouchListener has an
     * effect only when it is called before the view is created.
     */
    private View.OnTouchListener mOnTouchListener;

    public void setOnTouchListener(View.OnTouchListener listener)
    {
        this.mOnTouchListener = listener;
    }
	/**
	 * Bundle key under which callers store the Serializable W for this cell.
	 */
	public static final String INTENT_PARAMS_BUNDLE = "intent_params_bundle";
	
	
	@Override
	 public void setArguments(Bundle args) {
	  MyLog.i("WFullCellFragment setArguments");
	  super.setArguments(args);
	  // Without this key, w keeps its earlier value; onViewCreated retries with getArguments.
	  if (args != null && args.containsKey(INTENT_PARAMS_BUNDLE)) {
	   w = (W) args.getSerializable(INTENT_PARAMS_BUNDLE);
	  }
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        MyLog.i("WFullCellFragment onCreateView");
		View root = inflater.inflate(R.layout.fragment_full_cell, container, false);
        mFullImage = (ImageView)root.findViewById(R.id.full);
        mFullText = (TextView)root.findViewById(R.id.full_text);

        mParentImage = (ImageView)root.findViewById(R.id.parent);
        mParentText = (TextView)root.findViewById(R.id.parent_text);

        // The parent views start hidden and become visible only in showParentW, after a successful
        // parent fetch.
        mParentImage.setVisibility(View.GONE);
        mParentText.setVisibility(View.GONE);

		return root;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        MyLog.i("WFullCellFragment onViewCreated");
        if (w == null && getArguments() != null) {
            // A page the system makes again gets its stored arguments without setArguments.
            w = (W) getArguments().getSerializable(INTENT_PARAMS_BUNDLE);
        }
        if(mOnTouchListener != null)
            getView().setOnTouchListener(mOnTouchListener);

        // Outside minimalist mode the full image first shows the loader's loading drawable, and
        // the loaded bitmap replaces it later in the callback below.
        if(WShowMode.getShowMode() != WShowMode.MINIMALIST) {
            mFullImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
        }
        else
        {
            mFullImage.setBackgroundColor(XshBgColor.getPosColor(w.getId()));
            // Shorter texts get a larger size: content of 50 characters is drawn at 30, and
            // content of 120 characters at 25.
            if(w.getDecorateContent().length()<80){
                mFullText.setTextSize(30F);
            }else{
                mFullText.setTextSize(25F);
            }
            mFullText.setText(w.getDecorateContent());
        }
        mFullText.setGravity(Gravity.CENTER);
        if(w != null)
        {
            // Counts one detail view for this whisper each time the view is created, including
            // when the page is recreated.
            Statistics.NumStat.eventWViewInDetail(w.getId());
            if(WShowMode.getShowMode() != WShowMode.MINIMALIST) {
                // The bitmap is applied only on success; on failure the loading drawable stays in
                // place.
                HSApplication.getInstance().imageLoader.loadImage(w.getUrl(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mFullImage.setImageBitmap(loadedImage);
                    }
                });
            }

            // Only a whisper flagged to show its parent starts the background fetch; otherwise
            // both parent views are hidden again.
            if(w.isShowParent())
            {
                // Copied into a final local so that the anonymous AsyncTask can read it on its
                // worker thread.
                final int wid = w.getCommentToId();
                new AsyncTask<Void, Void, W>(){
                    @Override
                    protected W doInBackground(Void... ps) {
                        W w = null;
                        String url = "https://app.example/api/whisper/w";
                        Map<String, String> params = new HashMap<String, String>();
                        HSApplication app = HSApplication.getInstance();
                        if(app.getDid() != null) {
                            params.put("did", app.getDid());
                        }
                        if(app.getToken() != null) {
                            params.put("token", app.getToken());
                        }
                        // The id is sent as a decimal string, for example 42 becomes "42".
                        params.put("wid", "" + wid);
                        JSONObject object = HSRequest.dopost(null, url, params);
                        try {
                            // A missing or malformed "data" object leaves w null, so onPostExecute
                            // does nothing and the parent stays hidden.
                            w = HSHelper.convertToW(object.getJSONObject("data"));
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        return w;
                    }

                    @Override
                    protected void onPostExecute(final W result) {
                        // Runs on the UI thread, so it can touch the parent views directly.
                        if(result != null){
                            // Marks the fetched parent itself with the show-parent flag before it
                            // is displayed and passed on by a click.
                            result.setShowParent(true);
                            showParentW();
                            if(WShowMode.getShowMode() != WShowMode.MINIMALIST) {
                                mParentImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
                                // The parent loads from its own URL with a fixed query suffix, so
                                // it requests a different address from the full image's plain URL.
                                HSApplication.getInstance().imageLoader.loadImage(result.getUrl()+"?imageView/1/w/280/h/280", new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        mParentImage.setImageBitmap(loadedImage);
                                    }
                                });
                            }
                            else
                            {
                                // Minimalist mode colors the parent by its own id, the same way
                                // the main cell is colored by its id.
                                mParentImage.setBackgroundColor(XshBgColor.getPosColor(result.getId()));
                                mParentText.setText(result.getDecorateContent());
                                mParentText.setGravity(Gravity.CENTER);
                            }
                            mParentImage.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The detail screen takes a list, so the single parent is
                                    // wrapped as a one-item list at position 0.
                                    List<W> list = new ArrayList<W>();
                                    list.add(result);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(
                                            "bundle_params_serializable_whisper_list", (Serializable) list);
                                    bundle.putInt("bundle_params_list_position", 0);
                                    bundle.putInt("bundle_params_page", 1);
                                    // The type is passed as the enum ordinal, so WDetailFragment
                                    // must read it back with the same WType order.
                                    bundle.putInt("bundle_params_whisper_type", W.WType.WLatest.ordinal());

                                    // Replaces whatever sits in the shared fragment container
                                    // instead of opening a new activity.
                                    FragmentUtil.replaceFragment(getFragmentManager(), R.id.layout_fragment_container, new WDetailFragment(), bundle);
                                }
                            });
                        }
                    }
                }.execute();
            }else{
                mParentImage.setVisibility(View.GONE);
                mParentText.setVisibility(View.GONE);
            }

        }
    }
    @Override
    public void onResume() {
        MyLog.i("WFullCellFragment onResume, w is : " + w);
        super.onResume();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Public so that callers outside the fetch can reveal both parent views; it only changes
     * visibility and fills in no content.
     */
    public void showParentW(){
        mParentImage.setVisibility(View.VISIBLE);
        mParentText.setVisibility(View.VISIBLE);
    }
}
