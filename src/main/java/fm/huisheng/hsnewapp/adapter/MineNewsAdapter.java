/*
 * Supplies AbstractAdapter's two view steps for W items by handing row building and binding to
 * MineNewsRowAdapter.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.huisheng.hsnewapp.adapter.row.MineNewsRowAdapter;
import fm.huisheng.hsnewapp.data.W;

public class MineNewsAdapter extends AbstractAdapter<W> {
	public MineNewsAdapter(Context context) {
		super(context);
	}

	protected void bindView(View view, Context context, int position) {
		// Passes the whole list and the position, so the row code reads the item itself.
		MineNewsRowAdapter.bindView(context, view, mObjects, position);
	}

	protected View createView(Context context, int position, ViewGroup parent) {
		return MineNewsRowAdapter.newView(parent);
	}
}
