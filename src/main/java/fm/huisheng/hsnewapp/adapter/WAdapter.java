/*
 * Feeds a list with ShowData items, each either a W or a Topic, through one shared cell layout
 * whose two sub-layouts are shown or hidden per item, plus a loading footer at the end. getView
 * chooses between inflating a cell with createView, reusing a recycled one, or returning the
 * single cached footer. bindView then fills the Holder stored in the cell's tag. How a cell is
 * drawn follows the global WShowMode mode: a flat colour with text, a plain thumbnail, or an image
 * whose caption is set only once the load ends.
 */
package fm.huisheng.hsnewapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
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
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshBgColor;
import fm.huisheng.hsnewapp.data.ShowData;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WShowMode;
import fm.huisheng.hsnewapp.ui.LoadingFooterView;
import fm.huisheng.hsnewapp.ui.SquareImageView;
import fm.huisheng.hsnewapp.ui.SquareTextView;
import fm.huisheng.hsnewapp.util.HSHelper;

public class WAdapter extends AbstractAdapter<ShowData> {

    // 底部多出来的高度
    private int mBotHeight = 16;

    /**
     * Converts mBotHeight from 16 dp to pixels for this screen's density, truncating the float:
     * density 2.0 gives 32 and density 1.5 gives 24. The result is later added to the topic
     * thumbnail height.
     */
    public WAdapter(Context context) {
        super(context);
        mBotHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBotHeight, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the default display's width in pixels. Callers cast mContext to Activity, so the
     * adapter must be built with an Activity for the footer to be created.
     */
    private int getDisplayWidth(Activity mActivity) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    // 加载更多body
    private LoadingFooterView footerView;

    /**
     * Adds a footer position only when the item count is even. For example, 4 items give 5
     * positions with position 4 as the footer, 5 items give 5 positions whose last, position 4,
     * goes to the footer branch of getView, and an empty list gives 0.
     */
    @Override
    public int getCount() {
        return (mObjects.size() == 0) ? 0 : mObjects.size() % 2 == 0 ? mObjects.size() + 1 : mObjects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // All others
        if (position < getCount() - 1
                && (convertView == null || (convertView != null && convertView != footerView))) {
            // Every position before the last is an item. A recycled view is reused only if it is
            // not the footer, because bindView casts the tag to the Holder that createView stores.
            view = (convertView == null) ? createView(mContext, position, parent) : convertView;
            bindView(view, mContext, position);
        } else if (position < getCount() - 1
                && (convertView != null && convertView == footerView)) {
            // A footer handed back for an item position is left alone and a fresh cell is
            // inflated, so the one footer instance stays free for the last row.
            view = createView(mContext, position, parent);
            bindView(view, mContext, position);
        } else if (footerViewEnable && position >= getCount() - 1) { // for footview
            if (footerView == null) {
                footerView = new LoadingFooterView(parent.getContext());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(getDisplayWidth((Activity) mContext),
                        AbsListView.LayoutParams.WRAP_CONTENT);
                footerView.setLayoutParams(layoutParams);

                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            }
            // The status is read from getmLoadingStatus on every call, so the cached footer shows
            // the current loading state.
            if (footerView != null)
                footerView.setStatus(getmLoadingStatus());
            view = footerView;
        }

        return view;
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        // The cell must come from createView. Each branch below sets both sub-layouts' visibility
        // because a recycled cell may last have shown the other item type.
        Holder holder = (Holder) convertView.getTag();
        ShowData showData = mObjects.get(position);

        if (showData instanceof W) {
            holder.mTpLayout.setVisibility(View.GONE);
            holder.mWLayout.setVisibility(View.VISIBLE);

            holder.wImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final W w = (W) showData;
            switch (WShowMode.getShowMode()) {
                case MINIMALIST:  // 极简模式
                    holder.mContentWrapper.setVisibility(View.VISIBLE);
                    // No image is loaded here. The drawable is cleared and a background colour
                    // from XshBgColor.getPosColor for the item id shows behind white text.
                    holder.wImage.setImageDrawable(null);
                    holder.wImage.setBackgroundColor(XshBgColor.getPosColor(w.getId()));
                    holder.wContent.setText(w.getDecorateContent());
                    holder.wContent.setTextColor(context.getResources().getColor(android.R.color.white));
                    break;

                case NORMAL:
                    // Only the thumbnail is shown. The caption wrapper is hidden and the image
                    // loads from getThumbUrlNew with no listener.
                    holder.mContentWrapper.setVisibility(View.GONE);
                    ImageAware imageAware = new ImageViewAware(holder.wImage, false);
                    ImageMgr.getInstance().getImageLoader().displayImage(w.getThumbUrlNew(), imageAware);
                    break;

                case NEATLY:
                    // The caption is blanked first so a recycled cell shows no old text over the
                    // loading image.
                    holder.mContentWrapper.setVisibility(View.VISIBLE);
                    holder.wContent.setTextColor(context.getResources().getColor(android.R.color.white));
                    holder.wContent.setText("");

                    // An empty URL skips loading, cancels a load still pending for the recycled
                    // cell and shows the placeholder and text at once. A null URL throws here.
                    if (w.getThumbSourceUrl().equals("")) {
                        ImageMgr.getInstance().getImageLoader().cancelDisplayTask(holder.wImage);
                        holder.wImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
                        holder.wContent.setText(w.getDecorateContent());
                    } else {
                        holder.wImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
                        // The caption is written only in onLoadingFailed and onLoadingComplete, so
                        // a cancelled load leaves it blank. A failure also swaps in the empty
                        // placeholder.
                        ImageMgr.getInstance().getImageLoader().displayImage(w.getThumbSourceUrl(), new ImageViewAware(holder.wImage, false), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {
                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                                holder.wImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
                                holder.wContent.setText(w.getDecorateContent());
                            }

                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                holder.wContent.setText(w.getDecorateContent());
                            }

                            @Override
                            public void onLoadingCancelled(String arg0, View arg1) {
                            }
                        });
                    }
                    break;
            }

            holder.mTpIndicator.setVisibility(View.GONE);
            holder.mTpDesc.setVisibility(View.GONE);

            holder.mBotLayout.setVisibility(View.VISIBLE);
            holder.mBotTxt1.setVisibility(View.VISIBLE);
            holder.mBotTxt2.setVisibility(View.VISIBLE);
            holder.mBotTxt3.setVisibility(View.VISIBLE);
            holder.mBotTxt1.setText(Integer.toString(w.getLikeit()));
            holder.mBotTxt2.setText(Integer.toString(w.getCommentCount()));
            // The third bottom field depends on the type: distance text for WNearby, the location
            // string for WCity, and time-ago text for any other type.
            if (w.getType() == W.WType.WNearby) {
                holder.mBotTxt3.setText(w.distanceText());
            } else if (w.getType() == W.WType.WCity) {
                holder.mBotTxt3.setText(w.getLocationStr());
            } else {
                holder.mBotTxt3.setText(w.timeAgo());
            }

            // Fires on every bind, so an item scrolled back into view is recorded again.
            Statistics.NumStat.eventWViewInList(w.getId());

        } else if (showData instanceof Topic) {
            // Topic cells show the topic layout and hide the whole bottom bar with its three
            // texts.
            holder.mTpLayout.setVisibility(View.VISIBLE);
            holder.mWLayout.setVisibility(View.GONE);
            final Topic topic = (Topic) showData;
            // Set on each bind, overriding the CENTER_CROP from createView, so the cover stretches
            // to the view's bounds.
            holder.mTpImage.setScaleType(ImageView.ScaleType.FIT_XY);

            switch (WShowMode.getShowMode()) {
                case MINIMALIST:  // 极简模式
                    holder.mTpImage.setBackgroundColor(XshBgColor.getPosColor(topic.getId()));
                    holder.mTpImage.setImageDrawable(null);
                    holder.mTpContent.setText(topic.getName());
                    holder.mTpContent.setTextColor(context.getResources().getColor(android.R.color.white));
                    break;
                case NORMAL:
                case NEATLY: // 两种模式都使用图片处理办法
                    holder.mTpImage.setImageDrawable(ImageMgr.getInstance().getAUILOptions().getImageOnLoading(HSApplication.getInstance().getResources()));
                    holder.mTpContent.setText("");
                    holder.mTpContent.setTextColor(context.getResources().getColor(android.R.color.white));
                    // The cover URL goes through HSHelper.getThumb with 280 and 370 + mBotHeight,
                    // for example 402 when mBotHeight is 32 px. The topic name becomes the caption
                    // only after the load completes or fails.
                    ImageMgr.getInstance().getImageLoader().displayImage(HSHelper.getThumb(topic.getCover_url(), 280, 370 + mBotHeight), new ImageViewAware(holder.mTpImage, false), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                            holder.mTpImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_empty_placeholder));
                            holder.mTpContent.setText(topic.getName());
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            holder.mTpContent.setText(topic.getName());
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                        }
                    });
                    break;
            }

            holder.mTpDesc.setText(topic.getDescription());

            holder.mTpIndicator.setVisibility(View.VISIBLE);
            holder.mTpDesc.setVisibility(View.VISIBLE);

            holder.mBotLayout.setVisibility(View.GONE);
            holder.mBotTxt1.setVisibility(View.GONE);
            holder.mBotTxt2.setVisibility(View.GONE);
            holder.mBotTxt3.setVisibility(View.GONE);

        }
        // 文字居中显示
        holder.wContent.setGravity(Gravity.CENTER);
        holder.mTpContent.setGravity(Gravity.CENTER);
    }

    @Override
    protected View createView(Context context, int position, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cell_w, null);
        // Each child view is looked up once and cached in the Holder. Both sub-layouts are found
        // because any cell may later show either item type.
        Holder holder = new Holder();
        holder.mWLayout = (LinearLayout) view.findViewById(R.id.w_ly);
        holder.wImage = (SquareImageView) view.findViewById(R.id.w_image);
        holder.wContent = (SquareTextView) view.findViewById(R.id.w_content);
        holder.mBotLayout = (RelativeLayout) view.findViewById(R.id.w_bot_ly);
        holder.mBotTxt1 = (TextView) view.findViewById(R.id.w_bot_txt1);
        holder.mBotTxt2 = (TextView) view.findViewById(R.id.w_bot_txt2);
        holder.mBotTxt3 = (TextView) view.findViewById(R.id.w_bot_txt3);
        holder.mContentWrapper = (FrameLayout) view.findViewById(R.id.content_wrapper);

        holder.mTpLayout = (RelativeLayout) view.findViewById(R.id.tp_ly);
        holder.mTpImage = (SquareImageView) view.findViewById(R.id.tp_image);
        holder.mTpContent = (SquareTextView) view.findViewById(R.id.tp_content);
        holder.mTpIndicator = (TextView) view.findViewById(R.id.tp_indicator);
        holder.mTpDesc = (TextView) view.findViewById(R.id.tp_desc);

        holder.wImage.setScaleType(ImageView.ScaleType.CENTER_CROP); // 填充到宽度，只显示图片的中间部分
        holder.wImage.setAdjustViewBounds(true);
        // W views are initialised with SQUARE_WIDTH and topic views with SQUARE_HEIGHT.
        holder.wImage.init(SquareImageView.SQUARE_WIDTH);
        holder.wContent.init(SquareTextView.SQUARE_WIDTH);

        holder.mTpImage.setScaleType(ImageView.ScaleType.CENTER_CROP); // 填充到宽度，只显示图片的中间部分
        holder.mTpImage.setAdjustViewBounds(true);
        holder.mTpImage.init(SquareImageView.SQUARE_HEIGHT);
        holder.mTpContent.init(SquareTextView.SQUARE_HEIGHT);


        view.setTag(holder);
        return view;
    }

    /**
     * Caches one cell's views for both the W sub-layout and the topic sub-layout.
     */
    static public class Holder {
        public LinearLayout mWLayout;
        public SquareImageView wImage;
        public SquareTextView wContent;
        public RelativeLayout mBotLayout;
        public TextView mBotTxt1;
        public TextView mBotTxt2;
        public TextView mBotTxt3;
        public FrameLayout mContentWrapper; // 非配图模式时使用文字包裹层

        public RelativeLayout mTpLayout;
        public SquareImageView mTpImage;
        public SquareTextView mTpContent;
        public TextView mTpIndicator;
        public TextView mTpDesc;
    }

    /**
     * Gates the footer branch in getView. When false, the last position matches no branch and
     * getView returns null.
     */
    private boolean footerViewEnable = true;


}
