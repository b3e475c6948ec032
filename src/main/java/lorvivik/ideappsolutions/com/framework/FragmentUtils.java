package lorvivik.ideappsolutions.com.framework;

import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {

    public static void recreate(Fragment fragment) {
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        // Detach then attach in separate transactions rebuilds the fragment's view. State loss is
        // allowed so this can run after onSaveInstanceState. The detach drops its primary-navigation
        // status, so the attach gives it back.
        fragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss();
        fragmentManager.beginTransaction().attach(fragment).setPrimaryNavigationFragment(fragment).commitAllowingStateLoss();
    }

    public static void setTitleFromStringId(Fragment fragment, int resourceStringId) {
        Resources resources = fragment.getResources();
        String title = resources.getString(resourceStringId);
        // The hosting activity must be an AppCompatActivity with a support action bar, or this
        // throws.
        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        activity.getSupportActionBar().setTitle(title);
    }

    /** Fragment is attached, not being removed and has a view */
    public static boolean isSafe(Fragment fragment) {
        return !fragment.isRemoving() && fragment.getActivity() != null
                && !fragment.isDetached() && fragment.isAdded() && fragment.getView() != null;
    }

}
