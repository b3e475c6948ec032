/*
 * Shows a subscriptions screen with two tabs, active and expired. Each tab is a
 * SubscriptionsFragment created with the matching flag. onViewCreated loads the tab titles into
 * textosTabs before setupTabs attaches a TabLayoutMediator, because the mediator's callback reads
 * that map to label each tab.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.HomeTabFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class SubscriptionsTabsFragment extends HomeTabFragment {
    // Enum para las pestañas posibles (activas o no)
    private enum Tabs {
        Active,
        Expired
    }
    // Diccionario para poder acceder a los títulos textuales de las pestañas
    private HashMap<Tabs, String> textosTabs;

    public SubscriptionsTabsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account_subscriptions_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cargamos los textos de las pestañas
        textosTabs = new HashMap<>();
        // Filled before setupTabs, because the mediator's title callback looks up these strings.
        textosTabs.put(Tabs.Active, getString(R.string.subscriptions_tabs_fragment_tab_active));
        textosTabs.put(Tabs.Expired, getString(R.string.subscriptions_tabs_fragment_tab_expired));
        UserData userData = MainActivity.getUserData();
        setupTabs(view, userData);
    }

    private void setupTabs(View v, UserData userData) {
        Tabs[] tabs = { Tabs.Active, Tabs.Expired };
        ViewPager2 pager = v.findViewById(R.id.pager);
        // The adapter creates one page per entry in tabs, so this array sets both the number of
        // pages and their order.
        SubscriptionsPagerAdapter adapter = new SubscriptionsPagerAdapter(tabs, this);
        pager.setAdapter(adapter);
        TabLayout tabLayout = v.findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
                // The title is chosen from Tabs.values() by position, while the page comes from
                // the adapter's own array. Both orders are Active then Expired, so each label
                // matches its page, and changing one order means changing the other.
                tab.setText(textosTabs.get(Tabs.values()[position]));
        }).attach();
    }

    /**
     * ViewPager2 asks this adapter to create each page when needed. It may create a page again,
     * and each new instance gets its flag through the constructor's arguments.
     */
    private class SubscriptionsPagerAdapter extends FragmentStateAdapter {
        private Tabs[] tabs;

        public SubscriptionsPagerAdapter(Tabs[] tabs, Fragment parent) {
            super(parent);
            this.tabs = tabs;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Active gives the non-expired list. Every other tab value gives the expired list.
            if (tabs[position] == Tabs.Active) {
                return new SubscriptionsFragment(false);
            } else {
                return new SubscriptionsFragment(true);
            }
        }

        @Override
        public int getItemCount() {
            return tabs.length;
        }
    }
}
