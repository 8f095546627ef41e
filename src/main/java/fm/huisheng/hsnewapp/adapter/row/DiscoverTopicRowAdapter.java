/*
 * Binds a topic row: the title and description, an enter area that opens TopicFragment in a new
 * activity with the topic, and up to three whisper thumbnails. newView inflates row_discover_topic
 * and stores a Holder as the view's tag, and bindView reads that tag back, so it must only receive
 * views made by newView. Slot ig1, ig2 or ig3 is filled from whisper 0, 1 or 2 when the topic has
 * that many whispers, and is otherwise reset to a placeholder. When any image finishes loading,
 * refreshLayout makes every measured slot as tall as it is wide, and tapping a filled slot opens
 * WDetailFragment with a one-element whisper list.
 */
package fm.huisheng.hsnewapp.adapter.row;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.fragments.TopicFragment;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.util.FragmentUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiscoverTopicRowAdapter {

    /**
     * Caches the row's child views so that binding a recycled row needs no findViewById calls.
     */
    public static class Holder {
        private TextView title;
        private TextView desc;
        private TextView enter;
        private RelativeLayout enterl;
        private ImageView ig1;
        private ImageView ig2;
        private ImageView ig3;
    }

    /**
     * Fills the row for news.get(position), so position must be a valid index. The context is cast
     * to Activity for the enter click and to FragmentActivity for thumbnail clicks, so it must be
     * such an activity, or the click throws ClassCastException. Every listener is set again, or
     * cleared, on each bind and captures this topic and holder, so a recycled row never opens the
     * previous topic.
     */
    public static void bindView(final Context context, final View view, final List<Topic> news, final int position) {
        final Holder holder = (Holder) view.getTag();
        final Topic topic = news.get(position);

        holder.title.setText(topic.getName());
        holder.desc.setText(topic.getDescription());
        holder.enterl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The whole Topic goes in as a Serializable under the literal key
                // bundle_params_topic, which is how TopicFragment receives it from this row.
                bundle.putSerializable("bundle_params_topic",topic);
                FragmentUtil.navigateToInNewActivity((Activity) context,new TopicFragment(),bundle);
            }
        });

        // A slot is filled only when the topic has a whisper at its index. For example, a topic
        // with two whispers fills ig1 and ig2, and ig3 falls back to the w_loading2 placeholder.
        if (topic.getWhispers().size() > 0) {
            // All three slots add the same fixed query suffix to the whisper URL before handing it
            // to the loader.
            HSApplication.getInstance().imageLoader.displayImage(topic.getWhispers().get(0).getWhisper_url() + "?imageView/1/w/320/h/320",
                    holder.ig1, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        // A failed load does not resize anything, but another slot's successful
                        // load can still resize this one.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        // Any one of the three images completing re-squares all three slots, not
                        // just the one that loaded.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            refreshLayout(holder);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
            // Each click builds a new one-element list, so the detail screen gets only this
            // whisper, at position 0 on page 1.
            holder.ig1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<W> wa = new ArrayList<W>();
                    wa.add(topic.getWhispers().get(0).convertToW());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_params_serializable_whisper_list", (Serializable) wa);
                    bundle.putInt("bundle_params_list_position", 0);
                    bundle.putInt("bundle_params_page", 1);
                    // The whisper type is sent as the enum's ordinal, so reordering the W.WType
                    // constants changes what this number means.
                    bundle.putInt("bundle_params_whisper_type", W.WType.WCOMMON.ordinal());
                    FragmentUtil.navigateToInNewActivity((FragmentActivity) context, new WDetailFragment(), bundle);
                }
            });
        } else {
            // Shown when there are fewer whispers than slots, so recycled rows drop the previous
            // topic's image, its pending load and its click.
            HSApplication.getInstance().imageLoader.cancelDisplayTask(holder.ig1);
            holder.ig1.setOnClickListener(null);
            holder.ig1.setImageDrawable(context.getResources().getDrawable(R.drawable.w_loading2));
        }

        // Same handling as the first slot, using index 1; it runs only when there are at least two
        // whispers.
        if (topic.getWhispers().size() > 1) {
            HSApplication.getInstance().imageLoader.displayImage(topic.getWhispers().get(1).getWhisper_url() + "?imageView/1/w/320/h/320",
                    holder.ig2, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            refreshLayout(holder);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
            holder.ig2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<W> wa = new ArrayList<W>();
                    wa.add(topic.getWhispers().get(1).convertToW());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_params_serializable_whisper_list", (Serializable) wa);
                    bundle.putInt("bundle_params_list_position", 0);
                    bundle.putInt("bundle_params_page", 1);
                    bundle.putInt("bundle_params_whisper_type", W.WType.WCOMMON.ordinal());
                    FragmentUtil.navigateToInNewActivity((FragmentActivity) context, new WDetailFragment(), bundle);
                }
            });
        } else {
            HSApplication.getInstance().imageLoader.cancelDisplayTask(holder.ig2);
            holder.ig2.setOnClickListener(null);
            holder.ig2.setImageDrawable(context.getResources().getDrawable(R.drawable.w_loading2));
        }

        // Third and last slot; whispers after index 2 are never shown in this row.
        if (topic.getWhispers().size() > 2) {
            HSApplication.getInstance().imageLoader.displayImage(topic.getWhispers().get(2).getWhisper_url() + "?imageView/1/w/320/h/320",
                    holder.ig3, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            refreshLayout(holder);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
            holder.ig3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<W> wa = new ArrayList<W>();
                    wa.add(topic.getWhispers().get(2).convertToW());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_params_serializable_whisper_list", (Serializable) wa);
                    bundle.putInt("bundle_params_list_position", 0);
                    bundle.putInt("bundle_params_page", 1);
                    bundle.putInt("bundle_params_whisper_type", W.WType.WCOMMON.ordinal());
                    FragmentUtil.navigateToInNewActivity((FragmentActivity) context, new WDetailFragment(), bundle);
                }
            });
        } else {
            HSApplication.getInstance().imageLoader.cancelDisplayTask(holder.ig3);
            holder.ig3.setOnClickListener(null);
            holder.ig3.setImageDrawable(context.getResources().getDrawable(R.drawable.w_loading2));
        }
    }

    /**
     * Sets each slot's layout height to its current width so the images show square. A width of 0
     * means the view has not been measured yet, and skipping it keeps the slot from collapsing to
     * zero height. For example, ig1 measured at 240 px wide gets a height of 240, while an
     * unmeasured ig3 keeps its current height.
     */
    private static void refreshLayout(Holder holder) {
        if (holder.ig1.getWidth() != 0)
            holder.ig1.getLayoutParams().height = holder.ig1.getWidth();
        if (holder.ig2.getWidth() != 0)
            holder.ig2.getLayoutParams().height = holder.ig2.getWidth();
        if (holder.ig3.getWidth() != 0)
            holder.ig3.getLayoutParams().height = holder.ig3.getWidth();
    }

    public static View newView(ViewGroup parent) {
        // Inflated without a parent; the Holder is tagged on the root view so that bindView can
        // find it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_discover_topic, null);
        Holder holder = new Holder();
        holder.enterl = (RelativeLayout) view.findViewById(R.id.enter_layout);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.desc = (TextView) view.findViewById(R.id.desc);
        holder.enter = (TextView) view.findViewById(R.id.enter);
        holder.ig1 = (ImageView) view.findViewById(R.id.ig1);
        holder.ig2 = (ImageView) view.findViewById(R.id.ig2);
        holder.ig3 = (ImageView) view.findViewById(R.id.ig3);
        view.setTag(holder);
        return view;
    }
}
