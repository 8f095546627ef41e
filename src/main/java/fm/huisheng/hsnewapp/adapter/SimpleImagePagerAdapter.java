/*
 * Pages through images, one SimpleImagefragment per Imgs entry held in mDatas. The list can be
 * appended to with duplicates dropped, or replaced outright, and each change calls
 * notifyDataSetChanged. Because getItemPosition always reports POSITION_NONE, each change makes
 * the pager rebuild its pages through getItem.
 */
package fm.huisheng.hsnewapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import fm.huisheng.hsnewapp.fragments.SimpleImagefragment;
import fm.huisheng.hsnewapp.task.ParseText2ImageTask.Imgs;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.ArrayList;

/**
 * 图片浏览页面Adapter
 */
public class SimpleImagePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Never null: it starts empty and is only changed in place.
	 */
	private ArrayList<Imgs> mDatas;
	
	public SimpleImagePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		mDatas = new ArrayList<Imgs>();
	}

	/**
	 * Null input is ignored. A copy of the input has any entry already held (by equals) removed,
	 * then the rest is appended. For example, holding [A,B] and given [B,C], this appends only C.
	 * remove drops one match per held entry, so repeats inside the input itself, such as [C,C],
	 * are both added.
	 */
	public void appendItemsData(ArrayList<Imgs> datas) {
		if(datas != null) {
			ArrayList<Imgs> newData = (ArrayList<Imgs>) datas.clone();
			for (Imgs i : mDatas) {
				if (newData.contains(i)) {
					newData.remove(i);
				}
			}
			mDatas.addAll(newData);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Null leaves the current pages unchanged. Copying before clear keeps this working when the
	 * list passed in is mDatas itself.
	 */
	public void refreshNewItemsData(ArrayList<Imgs> datas) {
		if(datas != null) {
			ArrayList<Imgs> newData = (ArrayList<Imgs>) datas.clone();
			mDatas.clear();
			mDatas.addAll(newData);
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
		MyLog.d("ImgsPagerNewAdapter getItemPosition()");
		// Reports every existing page as gone, so no stale fragment survives a data change.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		MyLog.d("ImgsPagerNewAdapter getItem()");
		SimpleImagefragment f = new SimpleImagefragment();
		Bundle args = new Bundle();
		// The fragment must read its image from this same key. Imgs must be Serializable for
		// putSerializable.
		args.putSerializable("intent_params_bundle", mDatas.get(position));
		f.setArguments(args);
		return f;
	}

	@Override
	public int getCount() {
		MyLog.d("ImgsPagerNewAdapter getCount() : "+mDatas.size());
		return mDatas.size();
	}
}
