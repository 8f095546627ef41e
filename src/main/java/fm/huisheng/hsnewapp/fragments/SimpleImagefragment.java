/*
 * Shows one image described by a ParseText2ImageTask.Imgs passed in the arguments under
 * INTENT_PARAMS_BUNDLE. onCreateView finds the image and loading views, and onActivityCreated
 * loads the image URL through the application's image loader, hides the loading view and shows the
 * image. The preview is rendered through the host CreateActivity's sTextImageView, so the host
 * must be a CreateActivity. Tapping the image writes the bitmap into that activity's
 * sTextImageView and sWBackground and sends a local "select_auto_match_img" broadcast carrying the
 * source URL.
 */
package fm.huisheng.hsnewapp.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.task.ParseText2ImageTask;
import fm.huisheng.hsnewapp.ui.TextImageView;
import fm.huisheng.hsnewapp.widget.MyRotateAnimationView;

public class SimpleImagefragment extends Fragment {
    public final static String INTENT_PARAMS_BUNDLE = "intent_params_bundle";

    private ParseText2ImageTask.Imgs imgs;

    private ImageView imageView;

    private TextImageView mTextImageView;
    private MyRotateAnimationView loadingView;

    /**
     * The bundle is kept by super, so a fragment rebuilt from saved state has it again (without a
     * call of this method). imgs is set only when the bundle contains INTENT_PARAMS_BUNDLE.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        if(bundle != null && bundle.containsKey(INTENT_PARAMS_BUNDLE)){
            imgs = (ParseText2ImageTask.Imgs) bundle.getSerializable(INTENT_PARAMS_BUNDLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_image, container, false);
        imageView = (ImageView)rootView.findViewById(R.id.imageview);
        loadingView = (MyRotateAnimationView)rootView.findViewById(R.id.loadingview);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails unless the host is a CreateActivity; the text view is read once here for
        // the preview, while the click handler reads the activity's fields again at tap time.
        mTextImageView = ((CreateActivity)getActivity()).sTextImageView;
        // imgs must already be set through setArguments before this runs, or come from the kept
        // arguments of a rebuilt fragment.
        if (imgs == null && getArguments() != null) {
            imgs = (ParseText2ImageTask.Imgs) getArguments().getSerializable(INTENT_PARAMS_BUNDLE);
        }
        // Loading is asynchronous and no target view is given, so the callback itself toggles
        // visibility and sets the bitmap.
        HSApplication.getInstance().imageLoader.loadImage(imgs.getUrl(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                loadingView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Without a text view on the host the image view is still made visible, but gets
                // no bitmap and no click handler.
                if (mTextImageView != null) {
                    // The shown bitmap is the preview built from the loaded image, while a tap
                    // hands the unmodified loaded bitmap to the activity.
                    imageView.setImageBitmap(mTextImageView.preview(loadedImage));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CreateActivity) getActivity()).sTextImageView.setBitmap(loadedImage);
                            ((CreateActivity)getActivity()).sWBackground = loadedImage;
                            Intent intent = new Intent("select_auto_match_img");
                            // Listeners for this action receive the URI the image was loaded from
                            // under "source_url".
                            intent.putExtra("source_url", imageUri);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    });
                }
            }
        });
    }
}
