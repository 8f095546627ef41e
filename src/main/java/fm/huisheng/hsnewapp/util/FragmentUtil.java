/*
 * Static helpers that swap support-library fragments inside a container or launch a fragment in a
 * host activity. The in-container helpers set the arguments, build and commit a transaction, then
 * call executePendingTransactions so the change is applied before they return. Both navigateTo
 * variants add slide animations and a back stack entry; the other in-container helpers add
 * neither. The new-activity helpers send only the fragment's class name and the argument bundle as
 * intent extras.
 */
package fm.huisheng.hsnewapp.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.activity.ArbitraryFragmentActivity;
import fm.huisheng.hsnewapp.activity.ArbitraryNoActionBarFragmentActivity;

public class FragmentUtil {


    public static final String ARGUMENTS_KEY_NO_BACK_STACK = "noBackStack";


    /**
     * tag names the back stack entry, so it can later be popped by name. The four animations cover
     * enter, exit, pop enter and pop exit.
     */
    public static void navigateTo(FragmentManager fm, int containerViewId,
                                  Fragment fragment, String tag, Bundle args) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                R.anim.push_right_in, R.anim.right_out);
        fragment.setArguments(args);
        ft.replace(containerViewId, fragment);
        ft.addToBackStack(tag);
        ft.commit();
        fm.executePendingTransactions();
    }

    public static void navigateTo(FragmentManager fm, int containerViewId,
                                  Fragment fragment, Bundle args) {
        FragmentTransaction ft = fm.beginTransaction();
        // strip the no-back-stack flag before handing the arguments on
        if (args != null && args.getBoolean(ARGUMENTS_KEY_NO_BACK_STACK)) {
            // Reached only for a non-null bundle that holds true under this key; a false entry is
            // left in the bundle.
            args.remove(ARGUMENTS_KEY_NO_BACK_STACK);
        }
        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                R.anim.push_right_in, R.anim.right_out);
        fragment.setArguments(args);
        ft.replace(containerViewId, fragment);
        // A null name still lets Back pop this entry, but it can't be popped by name.
        ft.addToBackStack(null);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * The host activity gets only the class name and args, so the instance passed here just
     * supplies its class; state held outside args does not travel.
     */
    public static void navigateToInNewActivity(Activity fromActivity,
                                               Fragment fragment,
                                               Bundle args) {
        Intent intent = new Intent(fromActivity,
                ArbitraryFragmentActivity.class);
        // All three launch helpers use the same two extra keys, and the host activity must read
        // these exact names.
        intent.putExtra("intent_params_fragment_name", fragment.getClass().getName());
        intent.putExtra("intent_params_bundle", args);
        fromActivity.startActivity(intent);
    }

    /**
     * Started from the fragment, so the result is delivered to fromFragment's onActivityResult
     * with requestCode.
     */
    public static void navigateToInNewActivityForResult(Fragment fromFragment,
                                                        int requestCode,
                                                        Fragment fragment,
                                                        Bundle args) {
        Intent intent = new Intent(fromFragment.getActivity(),
                ArbitraryFragmentActivity.class);
        intent.putExtra("intent_params_fragment_name", fragment.getClass().getName());
        intent.putExtra("intent_params_bundle", args);
        fromFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as navigateToInNewActivityForResult except for the host activity class.
     */
    public static void navigateToInNewNoActionBarActivityForResult(Fragment fromFragment,
                                                                   int requestCode,
                                                                   Fragment fragment,
                                                                   Bundle args) {
        Intent intent = new Intent(fromFragment.getActivity(), ArbitraryNoActionBarFragmentActivity.class);
        intent.putExtra("intent_params_fragment_name", fragment.getClass().getName());
        intent.putExtra("intent_params_bundle", args);
        fromFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Replaces the container's fragment with no animation and no back stack entry, so Back does
     * not bring the previous fragment back.
     */
    public static void replaceFragment(FragmentManager fm,
                                       int containerViewId,
                                       Fragment fragment,
                                       Bundle args) {
        FragmentTransaction ft = fm.beginTransaction();
        fragment.setArguments(args);
        ft.replace(containerViewId, fragment);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * Detach destroys oldFragment's view but keeps it in the manager, so it can be reattached
     * later; newFragment is added to the same container.
     */
    public static void detachAndAdd(FragmentManager fm,
                                    int containerViewId,
                                    Fragment oldFragment,
                                    Fragment newFragment,
                                    Bundle args) {
        FragmentTransaction ft = fm.beginTransaction();
        newFragment.setArguments(args);
        ft.detach(oldFragment);
        ft.add(containerViewId, newFragment);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * Unlike detachAndAdd, oldFragment is removed outright, and with no back stack entry nothing
     * restores it.
     */
    public static void removeAndAdd(FragmentManager fm,
                                    int containerViewId,
                                    Fragment oldFragment,
                                    Fragment newFragment,
                                    Bundle args) {
        FragmentTransaction ft = fm.beginTransaction();
        newFragment.setArguments(args);
        ft.remove(oldFragment);
        ft.add(containerViewId, newFragment);
        ft.commit();
        fm.executePendingTransactions();
    }

    public static void removeAndAddSelf(FragmentManager fm,
                                        int containerViewId,
                                        Fragment selfFragment,
                                        Bundle args) {
        // remove the fragment, then add it again with the new arguments
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(selfFragment);
        ft.commit();
        // The removal is executed before setArguments, so the fragment is no longer attached to
        // the manager when its arguments are replaced.
        fm.executePendingTransactions();

        // A second transaction adds the same instance back, possibly into a different container.
        ft = fm.beginTransaction();
        selfFragment.setArguments(args);
        ft.add(containerViewId, selfFragment);
        ft.commit();
        fm.executePendingTransactions();
    }

}
