/*
 * Hosts the home screen's four whisper lists in a swipeable pager with a tab strip above it.
 * setArguments picks the starting tab, and onViewCreated builds the pager, links the tabs, jumps
 * to that tab and reports each tab switch to Statistics. The inner adapter creates a fresh list
 * fragment for each position. onResume and each page change call the host MainActivity to adjust
 * its chat menu, create bar and pin.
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
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.ui.MyViewPager;
import fm.huisheng.hsnewapp.ui.PagerSlidingTabStrip;
import fm.huisheng.hsnewapp.util.MyLog;

public class WHomeNewFragment extends Fragment {

    public static final String INTENT_PARAMS_SELECTED_TAB_INDEX = "intent_params_selected_tab_index";

	
	private MyViewPager pager;
    private PagerSlidingTabStrip tabs;

    /**
     * Starting tab, from 0 to 3. It stays 0 when no argument sets it.
     */
    private int mSelectedTab = 0;

    @Override
    public void setArguments(Bundle args) {
        // Only the tab index is read from args.
        if(args !=null && args.containsKey(INTENT_PARAMS_SELECTED_TAB_INDEX))
        {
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
        // With four pages, a limit of 3 keeps every tab alive once it has been created, so
        // switching tabs does not rebuild its list.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        // Converts 4 dp into pixels for the current screen; at a density of 2.0 this gives a
        // margin of 8 pixels.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);

        // Applied after the tabs are linked, so the tab strip can reflect the starting page.
        pager.setCurrentItem(mSelectedTab);

        // The listener is given to the tab strip, which setViewPager tied to the pager, so page
        // events arrive here through the strip.
        tabs.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                ((MainActivity)getActivity()).showChatMenu();
                // Position numbers must match the order in MyPagerAdapter.getItem and TITLES; for
                // example, position 2 logs "latest" for WRecentNewFragment.
                switch (pos) {
                    case 0:
                        Statistics.PageView.MainPage.event("hot");
                        break;
                    case 1:
                        Statistics.PageView.MainPage.event("discover");
                        break;
                    case 2:
                        Statistics.PageView.MainPage.event("latest");
                        break;
                    case 3:
                        Statistics.PageView.MainPage.event("nearby");
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    public void onResume()
    {
        // Each time the page resumes, the activity's chat menu and create bar are shown again and
        // the pin is hidden.
        super.onResume();
        ((MainActivity)getActivity()).showChatMenu();
        ((MainActivity)getActivity()).showCreateBar();
        ((MainActivity)getActivity()).hidePin();
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The four titles line up by index with the fragments created in getItem and with the
         * event names sent in onPageSelected.
         */
        private final String[] TITLES = { "热门", "发现", "最新", "附近"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages instead
            // of keeping the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
        	MyLog.i("view page position get : " + position);
            Fragment fragment = null;
            // Builds a new fragment on every call; a position outside 0 to 3 would return null,
            // but getCount limits positions to the four titles.
            switch(position){
            case 0:
            	fragment = new WHotFramgent();
            	break;
            case 1:
            	fragment = new WDiscoverFragment();
                break;
            case 2:
            	fragment = new WRecentNewFragment();
            	break;
            case 3:
            	fragment = new WNearbyNewFragment();
            	break;
            }
            return fragment;
            
        }

    }

    /**
     * Exposes the pager so callers can read or change the selected tab; it is null before
     * onViewCreated has run.
     */
    public ViewPager getViewPager()
    {
        return pager;
    }
}
