package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's library.ActionBarPullToRefresh and its SetupWizard, with
 * the calls the app makes: from(activity), options, allChildrenArePullable,
 * theseChildrenAreCannotPullable (views on which a pull does not start), listener and setup.
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private Options mOptions = new Options.Builder().build();
        private boolean mAllChildrenArePullable;
        private View[] mNotPullable = new View[0];
        private OnRefreshListener mListener;

        SetupWizard() {
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard theseChildrenAreCannotPullable(View... views) {
            mNotPullable = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mListener, mOptions, mAllChildrenArePullable, mNotPullable);
        }
    }
}
