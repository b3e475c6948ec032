/*
 * Shows the invoices screen as swipeable pages, one per invoice list, under a tab strip.
 * onViewCreated sets the title and fills the tab-label map, then calls setupTabs. setupTabs picks
 * the tabs from the current user's profile, gives them to InvoicesPagerAdapter and links the pager
 * to the TabLayout. The adapter builds one InvoiceListFragment per tab position, passing true for
 * the issued list and false for the received one. The label map must be filled before setupTabs
 * runs, because the mediator reads it as each tab is created.
 */
package lorvivik.ideappsolutions.com.ui.invoices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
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
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class InvoicesFragment extends BaseFragment {

    /**
     * Label text for each tab, read by the TabLayoutMediator callback; filled in onViewCreated
     * from string resources before any tab exists.
     */
    private HashMap<Tabs, String> textosTabs;
    private InvoiceListFragment issuedInvoicesFragment;
    /**
     * Tab last chosen in the strip; it starts as the first tab of the profile and the tab listener
     * updates it.
     */
    private Tabs selectedTab;
    private Menu menu;

    private enum Tabs
    {
        Emitidas,
        Recibidas;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_invoices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentUtils.setTitleFromStringId(this, R.string.dest_invoices);

        textosTabs = new HashMap<>();
        textosTabs.put(Tabs.Emitidas, getString(R.string.invoices_fragment_tab_issued));
        textosTabs.put(Tabs.Recibidas, getString(R.string.invoices_fragment_tab_incoming));

        setupTabs(view, MainActivity.getUserData());
    }

    private void setupTabs(@NonNull View view, UserData userData) {
        Tabs[] tabsParaEstePerfil;
        // The profile gets both lists only when the user is active, a tipster and premium at once.
        // A null user or any false flag, for example an active tipster who is not premium, gets
        // only the received list.
        if(userData != null && userData.isActive && userData.isTipster && userData.isPremium)
        {
            tabsParaEstePerfil = new Tabs[] {Tabs.Emitidas, Tabs.Recibidas};
        }
        else
        {
            tabsParaEstePerfil = new Tabs[] {Tabs.Recibidas};
        }

        ViewPager2 viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(new InvoicesPagerAdapter(tabsParaEstePerfil, this));

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // With a single page there is nothing to switch between, so the strip is hidden; the pager
        // still shows that page.
        if(tabsParaEstePerfil.length == 1)
        {
            tabLayout.setVisibility(View.GONE);
        }

        // The label for each tab is looked up from the enum constant whose ordinal equals the tab
        // position.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(textosTabs.get(Tabs.values()[position]));
        });
        tabLayoutMediator.attach();

        // The first tab of the profile list is also the page the pager shows first, so this
        // matches the initial screen.
        selectedTab = tabsParaEstePerfil[0];
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position is mapped to the enum constant with the same ordinal.
                selectedTab = Tabs.values()[tab.getPosition()];
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private class InvoicesPagerAdapter extends FragmentStateAdapter {

        private Tabs[] tabs;

        public InvoicesPagerAdapter(Tabs[] tabs, @NonNull Fragment fragment) {
            super(fragment);
            this.tabs = tabs;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Any tab other than Recibidas, which here means only Emitidas, yields the issued
            // list. That page is also kept in issuedInvoicesFragment so the outer fragment can
            // reach it.
            if(tabs[position] == Tabs.Recibidas)
            {
                return new InvoiceListFragment(false);
            }
            else
            {
                issuedInvoicesFragment = new InvoiceListFragment(true);
                issuedInvoicesFragment.setLoadingChangedListener(isLoading -> {
                });
                return issuedInvoicesFragment;
            }
        }

        @Override
        public int getItemCount() {
            return tabs.length;
        }
    }
}
