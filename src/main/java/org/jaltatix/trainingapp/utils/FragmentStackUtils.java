/*
 * Empties a fragment back stack by calling popBackStack once for each entry counted before the
 * loop starts.
 */
package org.jaltatix.trainingapp.utils;

import android.support.v4.app.FragmentManager;

public class FragmentStackUtils {

    public static void popAllBackStack(FragmentManager fragmentManager) {
        int backStackCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            fragmentManager.popBackStack();
        }
    }
}
