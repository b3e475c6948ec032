package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import lorvivik.ideappsolutions.com.R;

/**
 * Base class for home tabs. It adds the Chats menu item with its unread badge, but only when a
 * user is signed in at the moment the menu is built.
 */
public class HomeTabFragment extends BaseFragment implements MainActivity.UnreadMessagesChangedListener {
    
    private TextView badge;
    private MenuItem menuChats;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // La opcion del menu "Chats" habilitamos solo si user está logueado:
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // When nobody is signed in nothing is built, menuChats stays null, and the super call
            // is skipped too.
            this.menuChats = getMainActivity().onCreateOptionsMenuHomeTab(getView(), menu, inflater);
            
            this.badge = this.menuChats.getActionView().findViewById(R.id.badge);
            
            getMainActivity().setUnreadMessagesChangedListener(this);
            updateBadge(getMainActivity().pendingMessages);
            
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A resume without a new menu takes the badge back from the Chats item already built.
        if (this.menuChats != null) {
            this.badge = this.menuChats.getActionView().findViewById(R.id.badge);
            updateBadge(getMainActivity().pendingMessages);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Once the badge is cleared, updateBadge does nothing until the tab resumes or the menu is
        // created again.
        this.badge = null;
    }
    
    @Override
    public void onUnreadMessagesChanged(boolean pendingMessages) {
        // menuChats is set only when the menu was built for a signed-in user.
        this.menuChats.setVisible(FirebaseAuth.getInstance().getCurrentUser() != null);
        updateBadge(pendingMessages);
    }
    
    private void updateBadge(boolean pendingMessages) {
        if (this.badge != null) {
            this.badge.setVisibility(pendingMessages ? View.VISIBLE : View.GONE);
        }
    }
}
