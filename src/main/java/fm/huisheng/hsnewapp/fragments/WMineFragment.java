/*
 * Supplies the two titles and the tab fragments for a section; SectionTabsFragment builds the
 * pager around them.
 */
package fm.huisheng.hsnewapp.fragments;

import android.support.v4.app.Fragment;

/**
 * Drawer section behind the PIN, with two tabs. Tab 0 is my posts, tab 1 the posts I liked.
 */
public class WMineFragment extends SectionTabsFragment {

    private static final String[] TITLES = {"我的海报", "我喜欢的"};

    @Override
    protected String[] getTitles() {
        return TITLES;
    }

    @Override
    protected Fragment newTab(int position) {
        // Every position other than 0 gives the liked-posts tab.
        if (position == 0) {
            return new MinePostFragment();
        }
        return new MineVoteFragment();
    }
}
