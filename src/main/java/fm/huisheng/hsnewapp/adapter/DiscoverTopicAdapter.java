/*
 * Supplies AbstractAdapter's two view steps for topics, building a row and filling it, and hands
 * both to DiscoverTopicRowAdapter.
 */
package fm.huisheng.hsnewapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.huisheng.hsnewapp.adapter.row.DiscoverTopicRowAdapter;
import fm.huisheng.hsnewapp.data.Topic;

public class DiscoverTopicAdapter extends AbstractAdapter<Topic> {
	public DiscoverTopicAdapter(Context context) {
		super(context);
	}

	protected void bindView(View view, Context context, int position) {
		// Passes the whole list plus the position, so the row code picks the item itself.
		DiscoverTopicRowAdapter.bindView(context, view, mObjects, position);
	}

	protected View createView(Context context, int position, ViewGroup parent) {
		return DiscoverTopicRowAdapter.newView(parent);
	}
}
