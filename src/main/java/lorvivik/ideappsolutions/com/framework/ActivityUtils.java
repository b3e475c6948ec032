/*
 * Finds the fragment the activity's navigation host is showing now: the nav_host_fragment
 * container is looked up, and its child fragment manager gives the primary navigation fragment.
 */
package lorvivik.ideappsolutions.com.framework;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import lorvivik.ideappsolutions.com.R;

public class ActivityUtils {

    // El fragment que muestra ahora el NavHostFragment de la activity.
    public static Fragment currentFragment(FragmentActivity activity) {
        Fragment navHostFragment = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Null both when the activity has no such container and when the host has no primary
        // fragment yet.
        return navHostFragment != null ? navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment() : null;
    }
}
