/*
 * Binds grid cells for ShowData items, which are either W posts or Topics, styled by the global
 * WShowMode. MINIMALIST uses a coloured background and text, NORMAL loads a thumbnail, and NEATLY
 * loads an image and sets the overlay text only after the load succeeds or fails. createView
 * inflates cell_w once and stores a Holder in the view's tag. bindView reads that holder and sets
 * every visibility on each bind, because recycled cells may last have shown the other item type.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshBgColor;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WShowMode;
import fm.huisheng.hsnewapp.ui.SquareImageView;
import fm.huisheng.hsnewapp.ui.SquareTextView;
import fm.huisheng.hsnewapp.util.HSHelper;

public class CopyOfWAdapter extends AbstractAdapter<ShowData> {

    /**
     * Starts as 16 dp and is converted to pixels in the constructor, so afterwards it holds
     * pixels. Example: at density 2.0 it becomes 32.
     */
    private int mBotHeight = 16;

    public static class Holder {
        public SquareImageView wImage;
        public SquareTextView wContent;
        public LinearLayout mFixedLayout;
        public RelativeLayout mBotLayout;
        public TextView mBotTxt1;
        public TextView mBotTxt2;
        public TextView mBotTxt3;
        public TextView mTpIndicator;
        public TextView mTpDesc;
    }

    public CopyOfWAdapter(Context context) {
        super(context);
        mBotHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mBotHeight, mContext.getResources().getDisplayMetrics());
    }

    @Override
    protected void bindView(View row, final Context context, int position) {
        // The holder comes from the tag set in createView; position must be valid, because
        // mObjects.get is called without a range check.
        final Holder holder = (Holder) row.getTag();
        ShowData showData = mObjects.get(position);
        if (showData instanceof W) {
            holder.wImage.enableLimit(true);
            holder.wContent.enableLimit(true);
            holder.wImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image and the text get the same limit values, so both views are limited alike.
            holder.wImage.setLimitPercent(280, 370);
            holder.wContent.setLimitPercent(280, 370);
            final W w = (W)showData;
            // The mode is read at bind time, so a mode change shows up only as cells are rebound.
            switch(WShowMode.getShowMode()) {
                case MINIMALIST:
                    // The background colour is derived from the post id, so a given post always
                    // gets the same colour; no image is loaded in this mode.
                    holder.wImage.setBackgroundColor(
                            XshBgColor.getPosColor(w.getId()));
                    holder.wContent.setText(w.getContent());
                    holder.wContent.setTextColor(context.getResources()
                            .getColor(android.R.color.white));
                    holder.wContent.setGravity(Gravity.LEFT |
                            Gravity.CENTER_VERTICAL);
                    break;
                case NORMAL:
                {
                    // NORMAL loads the new-style thumbnail URL with no listener and does not touch
                    // the text.
                    ImageAware imageAware = new ImageViewAware(holder.wImage, false);
                    ImageMgr.getInstance().getImageLoader().
                            displayImage(w.getThumbUrlNew(), imageAware);
                    break;
                }
                case NEATLY:
                    holder.wContent.setTextColor(context.getResources().getColor(android.R.color.white));
                    // The text is cleared first so a recycled cell does not show the previous
                    // post's text while the image loads; the text comes back in the load
                    // callbacks.
                    holder.wContent.setText("");
                    // With no thumbnail URL, the placeholder and text are shown at once, no load is
                    // started, and a load still pending for the recycled cell is cancelled.
                    if (w.getThumbSourceUrl().equals("")) {
                        ImageMgr.getInstance().getImageLoader().cancelDisplayTask(holder.wImage);
                        holder.wImage.setImageDrawable(context.getResources()
                                .getDrawable(R.drawable.bg_empty_placeholder));
                        holder.wContent.setText(w.getContent());
                    } else {
                        // The loading drawable is set by hand before the load starts, so the old
                        // bitmap of a recycled cell is replaced at once.
                        holder.wImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions()
                                .getImageOnLoading(HSApplication.getInstance().getResources()));
                        ImageAware imageAware = new ImageViewAware(holder.wImage, false);
                        ImageMgr.getInstance().getImageLoader().displayImage(w.getThumbSourceUrl(), imageAware, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {}

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // On a failed load, the cell falls back to the same placeholder as
                                // the empty-URL case and still shows the text.
                                holder.wImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
                                holder.wContent.setText(w.getContent());
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.wContent.setText(w.getContent());
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {}
                        });
                    }
                    // The translucent overlay background applies to both branches above.
                    holder.wContent.setBackgroundColor(context.getResources().getColor(R.color.cover_whisper));
                    holder.wContent.setGravity(Gravity.LEFT |
                            Gravity.CENTER_VERTICAL);
                    break;
            }
            // W cells hide the topic views and show the stats bar, undoing what a Topic bind may
            // have set on this recycled cell.
            holder.mTpIndicator.setVisibility(View.GONE);
            holder.mTpDesc.setVisibility(View.GONE);
            holder.mBotLayout.setVisibility(View.VISIBLE);
            holder.mBotTxt1.setVisibility(View.VISIBLE);
            holder.mBotTxt2.setVisibility(View.VISIBLE);
            holder.mBotTxt3.setVisibility(View.VISIBLE);
            // The like count and the comment count go into the first two stats fields.
            holder.mBotTxt1.setText(Integer.toString(w.getLikeit()));
            holder.mBotTxt2.setText(Integer.toString(w.getCommentCount()));
            // The third field depends on the post type: distance for nearby posts, location for
            // city posts, and relative time for all others.
            if (w.getType() == W.WType.WNearby) {
                holder.mBotTxt3.setText(w.distanceText());
            } else if (w.getType() == W.WType.WCity) {
                holder.mBotTxt3.setText(w.getLocationStr());
            } else {
                holder.mBotTxt3.setText(w.timeAgo());
            }
        } else if (showData instanceof Topic) {
            final Topic t = (Topic) showData;
            holder.wImage.enableLimit(true);
            holder.wContent.enableLimit(true);
            // Topics use FIT_XY and a taller limit of 280 by mBotHeight + 370. Example: at density
            // 2.0 that is 280 by 402.
            holder.wImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.wImage.setLimitPercent(280, mBotHeight + 370);
            holder.wContent.setLimitPercent(280, mBotHeight + 370);
            switch(WShowMode.getShowMode()) {
                case MINIMALIST:
                    holder.wImage.setBackgroundColor(
                            XshBgColor.getPosColor(t.getId()));
                    holder.wContent.setText(t.getName());
                    holder.wContent.setTextColor(context.getResources()
                            .getColor(android.R.color.white));
                    holder.wContent.setBackgroundColor(context.getResources().getColor(R.color.cover_whisper));
                    holder.wContent.setGravity(Gravity.LEFT |
                            Gravity.CENTER_VERTICAL);
                    break;
                case NORMAL:
                    holder.wImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions()
                            .getImageOnLoading(HSApplication.getInstance().getResources()));
                    ImageAware imageAware = new ImageViewAware(holder.wImage, false);
                    // The thumbnail is requested with the same 280 and mBotHeight + 370 values
                    // used for the view limits.
                    ImageMgr.getInstance().getImageLoader().displayImage(
                            HSHelper.getThumb(t.getCover_url(), 280, mBotHeight + 370),
                        imageAware, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // In NORMAL mode only a failed load is handled, by showing the
                            // placeholder; the text is not set in this mode.
                            holder.wImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                    });
                    break;
                case NEATLY:
                    holder.wContent.setTextColor(context.getResources().getColor(android.R.color.white));
                    // Same pattern as NEATLY for posts, but with no separate branch for an empty
                    // cover URL: the topic name appears only after the load finishes or fails.
                    holder.wContent.setText("");
                    holder.wImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions()
                            .getImageOnLoading(HSApplication.getInstance().getResources()));
                    ImageAware imageAware2 = new ImageViewAware(holder.wImage, false);
                    ImageMgr.getInstance().getImageLoader().
                            displayImage(HSHelper.getThumb(t.getCover_url(), 280, mBotHeight + 370),
                                    imageAware2, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {}

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    holder.wImage.setImageDrawable(context.getResources().
                                            getDrawable(R.drawable.bg_empty_placeholder));
                                    holder.wContent.setText(t.getName());
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    holder.wContent.setText(t.getName());
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {}
                            });
                    holder.wContent.setBackgroundColor(context.getResources().getColor(R.color.cover_whisper));
                    holder.wContent.setGravity(Gravity.LEFT |
                            Gravity.CENTER_VERTICAL);
                    break;
            }
            // Topic cells show the indicator and description and hide the whole stats bar along
            // with each of its texts.
            holder.mTpDesc.setText(t.getDescription());
            holder.mTpIndicator.setVisibility(View.VISIBLE);
            holder.mTpDesc.setVisibility(View.VISIBLE);
            holder.mBotLayout.setVisibility(View.GONE);
            holder.mBotTxt1.setVisibility(View.GONE);
            holder.mBotTxt2.setVisibility(View.GONE);
            holder.mBotTxt3.setVisibility(View.GONE);
        }

    }

    @Override
    protected View createView(Context context, int position, ViewGroup viewGroup) {
        // Inflating with a null parent means the root's XML layout params are not resolved against
        // the list at this point.
        View cv = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_w, null);
        Holder holder = new Holder();
        holder.wImage = (SquareImageView) cv.findViewById(R.id.w_image);
        holder.wContent = (SquareTextView) cv.findViewById(R.id.w_content);
        holder.mBotLayout = (RelativeLayout) cv.findViewById(R.id.w_bot_ly);
        holder.mBotTxt1 = (TextView) cv.findViewById(R.id.w_bot_txt1);
        holder.mBotTxt2 = (TextView) cv.findViewById(R.id.w_bot_txt2);
        holder.mBotTxt3 = (TextView) cv.findViewById(R.id.w_bot_txt3);
        holder.mTpIndicator = (TextView) cv.findViewById(R.id.tp_indicator);
        holder.mTpDesc = (TextView) cv.findViewById(R.id.tp_desc);
        // Both views are set to square by width once at creation; the scale type set here is
        // overwritten on every bind.
        holder.wImage.mode = SquareImageView.SQUARE_WIDTH;
        holder.wImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.wImage.setAdjustViewBounds(true);
        holder.wContent.mode = SquareTextView.SQUARE_WIDTH;
        // The holder is stored in the tag so bindView can reach the child views without looking
        // them up again.
        cv.setTag(holder);
        return cv;
    }
}
