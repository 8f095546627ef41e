/*
 * Base for a tabbed section. Subclasses supply the titles and a factory for each tab. This class
 * inflates the layout and builds a state pager adapter on the child fragment manager. It then
 * binds the tab strip and opens the tab chosen by argument. The tab count always equals the number
 * of titles, so newTab is only asked for positions inside that range.
 */
package fm.huisheng.hsnewapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.ui.MyViewPager;
import fm.huisheng.hsnewapp.ui.PagerSlidingTabStrip;

/**
 * A drawer section behind the PIN: two tabs in a pager under a tab strip, made like WHomeNewFragment.
 */
public abstract class SectionTabsFragment extends Fragment {

    public static final String INTENT_PARAMS_SELECTED_TAB_INDEX = "intent_params_selected_tab_index";

    private MyViewPager pager;
    private PagerSlidingTabStrip tabs;

    /**
     * Set from the arguments before the view exists and applied in onViewCreated; the default 0
     * opens the first tab.
     */
    private int mSelectedTab = 0;

    protected abstract String[] getTitles();

    protected abstract Fragment newTab(int position);

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the index as soon as arguments arrive; when the key is missing, the previous value
        // stays.
        if (args != null && args.containsKey(INTENT_PARAMS_SELECTED_TAB_INDEX)) {
            mSelectedTab = args.getInt(INTENT_PARAMS_SELECTED_TAB_INDEX, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (MyViewPager) view.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The child fragment manager makes the tab fragments belong to this fragment, so they are
        // restored and removed with it.
        pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);

        // ViewPager clamps an index outside 0..count-1 to the nearest valid tab.
        pager.setCurrentItem(mSelectedTab);
    }

    @Override
    public void onResume() {
        // Casts to MainActivity, so this fragment works only inside it. Each resume shows the chat
        // menu again and hides the create bar.
        super.onResume();
        ((MainActivity) getActivity()).showChatMenu();
        ((MainActivity) getActivity()).hideCreateBar();
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitles()[position];
        }

        @Override
        public int getCount() {
            return getTitles().length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls this only when it has no fragment for the position,
            // so newTab must return a new instance each time.
            return newTab(position);
        }
    }

    public ViewPager getViewPager() {
        return pager;
    }
}
