/*
 * Supplies the titles and the tab fragments for a two-tab section; SectionTabsFragment builds the
 * pager around them.
 */
package fm.huisheng.hsnewapp.fragments;

import android.support.v4.app.Fragment;

/**
 * Drawer section behind the PIN, with two tabs. Tab 0 is the inbox, tab 1 the notifications (MainLeftDrawer's inbox and notify buttons).
 */
public class MessageMainFragment extends SectionTabsFragment {

    private static final String[] TITLES = {"私信", "通知"};

    @Override
    protected String[] getTitles() {
        return TITLES;
    }

    @Override
    protected Fragment newTab(int position) {
        // Any position other than 0 gives the notification tab, matching the two titles.
        if (position == 0) {
            return new WInboxFragment();
        }
        return new MineNewsFragment();
    }
}
