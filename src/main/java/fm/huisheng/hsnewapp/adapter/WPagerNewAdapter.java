/*
 * Backs a full-screen pager with one page fragment per W item kept in mDatas. appendItemsData adds
 * items not already held, and refreshNewItemsData replaces the list. Both call
 * notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, every existing page is
 * then rebuilt through getItem.
 */
package fm.huisheng.hsnewapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.fragments.WFullCellFragment;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.ArrayList;

/**
 * 用于海声点开后,全屏滑动的 ViewPager 适配器.
 * 用 ArrayList<W> 用来储存所有 W, 方便获取
 */
public class WPagerNewAdapter extends FragmentStatePagerAdapter {

    private View.OnTouchListener mOnTouchListener;

    /**
     * 显示所有 W 的数据
     */
    private ArrayList<W> mDatas = new ArrayList<>();


    public WPagerNewAdapter(FragmentManager fm, View.OnTouchListener onTouchListener) {
        super(fm);

        this.mOnTouchListener = onTouchListener;
    }


    /**
     * 添加更多 W 条目, 已存在的不可重复添加
     *
     * @param appendList 后面追加的 W
     */
    public void appendItemsData(ArrayList<W> appendList) {
        if (appendList != null) {
            // Works on a shallow copy so the caller's list is unchanged. Each held item removes
            // its first equal match from the copy. For example, holding [a, b] and appending [b,
            // c] adds only c, while appending [c, c] adds both.
            ArrayList<W> clonedList = (ArrayList<W>) appendList.clone();

            for (W w : mDatas) {
                if (clonedList.contains(w)) {
                    clonedList.remove(w);
                }
            }
            mDatas.addAll(clonedList);

            notifyDataSetChanged();
        }
    }

    /**
     * 刷新 W 条目
     *
     * @param newList 新刷新的 W
     */
    public void refreshNewItemsData(ArrayList<W> newList) {
        if (newList != null) {
            ArrayList<W> clonedList = (ArrayList<W>) newList.clone();
            mDatas.clear();

            mDatas.addAll(clonedList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        MyLog.d("WPagerNewAdapter getItemPosition()");

        // POSITION_NONE: 每次都重新创建页面
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        MyLog.d("WPagerNewAdapter getCount() : " + mDatas.size());
        return mDatas.size();
    }


    @Override
    public Fragment getItem(int position) {
        MyLog.d("WPagerNewAdapter getItem()");
        // Each call makes a new fragment. The item is serialised under the key
        // intent_params_bundle and the fragment gets the touch listener given to the constructor.
        WFullCellFragment wFullCellFragment = new WFullCellFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_params_bundle", mDatas.get(position));
        wFullCellFragment.setArguments(bundle);
        wFullCellFragment.setOnTouchListener(mOnTouchListener);
        return wFullCellFragment;
    }


}
