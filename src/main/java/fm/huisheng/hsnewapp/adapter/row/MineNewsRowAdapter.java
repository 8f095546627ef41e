/*
 * Binds a notice row: each W in the list carries an N notice that decides the message, the icon,
 * the total and unread counts, and the thumbnail. newView inflates row_mine_news and tags a Holder
 * on it, and bindView reads that tag back, so it needs views made by newView.
 */
package fm.huisheng.hsnewapp.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.N;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.util.DisplayUtil;

import java.util.List;

public class MineNewsRowAdapter {
    public static class Holder {
        private TextView message;
        private TextView timeStamp;
        private TextView count;
        private TextView unread;
        private ImageView type;
        private ImageView iv;
    }

    public static void bindView(Context context, View view, List<W> news, final int position) {
        Holder holder = (Holder) view.getTag();
        N notice = news.get(position).getN();
        // activityType 1 selects the heart text and the ic_heart_log icon. Every other value,
        // including unknown ones, falls through to the reply text and the ic_reply_log icon.
        if(notice.activityType==1)
        {
            holder.message.setText("有人给你的海报赠送了爱心");
            holder.type.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_log));
        }
        else
        {
            holder.message.setText("有人回复了你的海报");
            holder.type.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_reply_log));
        }
        holder.timeStamp.setText(notice.timeAgo());
        // A total of 0 or less hides the count. The wording follows the same activityType split;
        // for example, totalCount 3 with type 1 shows 共3颗爱心.
        if (notice.totalCount >= 1) {
            holder.count.setVisibility(View.VISIBLE);
            if(notice.activityType==1)
                holder.count.setText("共" + notice.totalCount + "颗爱心");
            else
                holder.count.setText("共" + notice.totalCount + "人回复");

        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the count
            // is shown.
            holder.count.setVisibility(View.INVISIBLE);
        }
        // Only a positive unread count is shown, with a plus sign; for example, unreadCount 2
        // shows +2.
        if (notice.unreadCount > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText("+" + notice.unreadCount);
        } else {
            holder.unread.setVisibility(View.INVISIBLE);
        }

        // 44 dp is converted to pixels for this screen and used as both the width and the height,
        // so a square thumbnail is asked for.
        int s = (int) DisplayUtil.convertDpToPixel(44, context);
        HSApplication.getInstance().imageLoader.displayImage(notice.thumburl(s, s), holder.iv);
    }

    public static View newView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mine_news, null);
        Holder holder = new Holder();
        holder.message = (TextView) view.findViewById(R.id.activity_message);
        holder.timeStamp = (TextView) view.findViewById(R.id.activity_timeago);
        holder.count = (TextView) view.findViewById(R.id.activity_count);
        holder.unread = (TextView) view.findViewById(R.id.activity_plus);
        holder.type = (ImageView) view.findViewById(R.id.activity_type);
        holder.iv = (ImageView) view.findViewById(R.id.activity_thumb);
        view.setTag(holder);
        return view;
    }
}
