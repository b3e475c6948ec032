package lorvivik.ideappsolutions.com.ui.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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

/**
 * Hosts the channel lists in a pager. Active tipsters get an owned-channels tab and a
 * subscriptions tab; other users get subscriptions only.
 */
public class ChannelsFragment extends HomeTabFragment {
    private HashMap<Tabs, String> textosTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textosTabs = new HashMap<>();
        textosTabs.put(Tabs.MisCanales, getString(R.string.channels_fragment_tab_my_channels));
        textosTabs.put(Tabs.Suscripciones, getString(R.string.channels_fragment_tab_subscriptions));

        UserData userData = MainActivity.getUserData();
        setupTabs(view, userData);
    }

    private void setupTabs(View view, UserData userData) {
        Tabs[] tabs;
        // userData may be null; then the user is treated as a non-tipster.
        if (userData != null && userData.isActive && userData.isTipster) {
            tabs = new Tabs[] {Tabs.MisCanales, Tabs.Suscripciones};
        } else {
            tabs = new Tabs[] {Tabs.Suscripciones};
        }
        ViewPager2 pager = view.findViewById(R.id.pager);
        pager.setAdapter(new ChannelsPagerAdapter(tabs, this));
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // With a single page the tab strip adds nothing, so it is hidden. The mediator is still
        // attached.
        if (tabs.length == 1) {
            tabLayout.setVisibility(View.GONE);
        }

        TabLayoutMediator mediator = new TabLayoutMediator(
                tabLayout,
                pager,
                (tab, position) -> tab.setText(textosTabs.get(tabs[position]))
        );
        mediator.attach();
    }

    private enum Tabs {
        MisCanales, Suscripciones
    }

    private class ChannelsPagerAdapter extends FragmentStateAdapter {
        private Tabs[] tabs;

        public ChannelsPagerAdapter(Tabs[] tabs, Fragment fragment) {
            super(fragment);
            this.tabs = tabs;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page gets a new fragment instance; the pager adapter manages its saved state.
            if (tabs[position] == Tabs.MisCanales) {
                return new MisCanalesFragment();
            } else {
                return new SuscripcionesFragment();
            }
        }

        @Override
        public int getItemCount() {
            return tabs.length;
        }
    }
}
