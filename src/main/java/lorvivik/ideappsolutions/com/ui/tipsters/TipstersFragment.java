/*
 * A home tab that pages between Premium and Free tipster lists in a ViewPager2, with titles
 * supplied through TabLayoutMediator. An optional "tab" argument picks the starting page by Tabs
 * ordinal. The argument is cleared after it is read, so a later view recreation restores the last
 * selected tab instead. That tab is kept in initialTab by the tab selection listener.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.HomeTabFragment;

public class TipstersFragment extends HomeTabFragment {

    public enum Tabs {Premium, Free}

    /**
     * Holds a Tabs ordinal: 0 for Premium, 1 for Free. Any other value makes Tabs.values() throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final String KEY_ARG_TAB_INDEX = "tab";

    /**
     * Starts as the default tab and is then overwritten on each tab selection, so it also records
     * the current page.
     */
    private Tabs initialTab = Tabs.Premium;
    private HashMap<Tabs, String> textosTabs;
    private ImageView tipstersImage;

    public TipstersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Bundle extras = getArguments();
        if ((extras != null) && (extras.containsKey(KEY_ARG_TAB_INDEX))) {
            initialTab = Tabs.values()[extras.getInt(KEY_ARG_TAB_INDEX)];
            // Cleared so that recreating this fragment's view does not jump back to the requested
            // tab and uses the remembered initialTab instead.
            extras.clear();
        }

        return inflater.inflate(R.layout.fragment_tipsters, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Searched from the root view, so it finds a view with this id anywhere in the attached
        // hierarchy, not only inside this fragment's layout.
        tipstersImage = view.getRootView().findViewById(R.id.tipsters_image);

        textosTabs = new HashMap<>();
        textosTabs.put(Tabs.Premium, getString(R.string.tipsters_fragment_premium));
        textosTabs.put(Tabs.Free, getString(R.string.tipsters_fragment_free));

        setupTabs(view);
    }

    private void setupTabs(View view) {
        // This order fixes both page positions and tab titles. setCurrentItem uses the enum
        // ordinal, so the array must keep the enum's declaration order.
        Tabs[] tabs = new Tabs[]{
                Tabs.Premium,
                Tabs.Free
        };
        ViewPager2 pager = view.findViewById(R.id.pager);
        FragmentStateAdapter pagerAdapter = new TipstersPagerAdapter(tabs, this);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> tab.setText(textosTabs.get(tabs[position]))
        ).attach();

        // Posting defers the page switch until the pager, adapter and mediator have been set up in
        // the current pass.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(initialTab.ordinal());
            }
        }, 0);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                initialTab = tabs[tab.getPosition()];
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Builds a fresh page fragment for each position, choosing the class from the Tabs value at
     * that position; FragmentStateAdapter keeps and restores the pages it creates.
     */
    private class TipstersPagerAdapter extends FragmentStateAdapter {
        private Tabs[] tabs;

        public TipstersPagerAdapter(Tabs[] tabs, Fragment fragment) {
            super(fragment);
            this.tabs = tabs;
        }

        @Override
        public Fragment createFragment(int position) {
            return tabs[position] == Tabs.Premium ?
                    new PremiumTipstersFragment() :
                    new FreeTipstersFragment();
        }

        @Override
        public int getItemCount() {
            return tabs.length;
        }
    }
}
