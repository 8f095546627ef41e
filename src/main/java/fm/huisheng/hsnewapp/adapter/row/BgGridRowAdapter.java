/*
 * Shows a search result's thumbnail in a grid cell. newView inflates cell_image and stores a
 * Holder on the view's tag, and bindView reads that tag back and passes the result's thumb URL to
 * the shared image loader.
 */
package fm.huisheng.hsnewapp.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.SearchResult;
import fm.huisheng.hsnewapp.ui.SquareImageView;

import java.util.List;

public class BgGridRowAdapter {

    public static class Holder {
        private SquareImageView iv;
    }

    public static void bindView(Context context, final View view, final List<SearchResult> news, final int position) {
        // The tag must be the Holder set in newView, so bindView only works on views made there.
        Holder holder = (Holder) view.getTag();
        SearchResult sr = news.get(position);
        HSApplication.getInstance().imageLoader.displayImage(sr.getThumbUrl(), holder.iv);
    }

    public static View newView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_image, null);
        Holder holder = new Holder();
        holder.iv = (SquareImageView) view.findViewById(R.id.image);
        // The mode is set once, when the cell is created, so every bind reuses it.
        holder.iv.mode = SquareImageView.SQUARE_WIDTH;
        view.setTag(holder);
        return view;
    }
}
