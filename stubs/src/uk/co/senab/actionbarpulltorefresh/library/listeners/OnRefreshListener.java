package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for ActionBar-PullToRefresh's library.listeners.OnRefreshListener: told when the user
 * has pulled a view far enough to start a refresh.
 */
public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
