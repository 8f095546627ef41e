/*
 * Binds a category cell: the category name as text, drawn with a purple background and white text
 * when its state flag is set, and with a gray_eb background and black text otherwise. newView
 * inflates cell_category and tags a Holder on it, and bindView reads that tag back.
 */
package fm.huisheng.hsnewapp.adapter.row;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.Category;

import java.util.List;

public class WCategoryRowAdapter {
    public static class Holder {
        private TextView cell;
        private LinearLayout cellWrapper;


    }

    public static void bindView(Context context, View view, List<Category> categories, final int position) {
        Holder holder = (Holder) view.getTag();
        Category category = categories.get(position);
        // A null entry returns without touching the view, so a recycled cell keeps the previous
        // category's text and colours.
        if (category != null) {
            // Concatenating with an empty string makes a null name show as the text null instead
            // of leaving the cell blank.
            holder.cell.setText("" + categories.get(position).getName());
            // Both colours are set in each branch, so a recycled cell never keeps the other
            // state's colours.
            if (category.isState()) {
                holder.cell.setBackgroundColor(context.getResources().getColor(R.color.purple));
                holder.cell.setTextColor(Color.WHITE);
            } else {
                holder.cell.setBackgroundColor(context.getResources().getColor(R.color.gray_eb));
                holder.cell.setTextColor(Color.BLACK);
            }
        }
    }

    public static View newView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category, null);
        Holder holder = new Holder();
        holder.cell = (TextView) view.findViewById(R.id.text);
        holder.cellWrapper = (LinearLayout) view.findViewById(R.id.cell_wrapper);
        view.setTag(holder);
        return view;
    }
}
