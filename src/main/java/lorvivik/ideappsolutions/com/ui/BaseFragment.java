/*
 * Base fragment that reapplies the signed-in user's translation locale to the hosting activity
 * every time a subclass's view is created.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import lorvivik.ideappsolutions.com.framework.Localization;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.UserData;

public class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UserData userData = MainActivity.getUserData();
        if(userData != null && !StringUtils.isNullOrEmpty(userData.translations_locale)) {
            Localization.setLocale(getMainActivity(), userData.translations_locale);
        }
    }

    /**
     * The cast expects the host to be MainActivity. getActivity returns null while the fragment is
     * detached.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onUserDataChanged() { }

}
