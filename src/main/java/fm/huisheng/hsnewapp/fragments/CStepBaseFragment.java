/*
 * Contract that the create flow calls on each step for back, next and refresh.
 */
package fm.huisheng.hsnewapp.fragments;

import android.support.v4.app.Fragment;

public abstract class CStepBaseFragment extends Fragment {
	public abstract boolean gBack();

	public abstract boolean gNext();

	public abstract void gRefresh();

}
