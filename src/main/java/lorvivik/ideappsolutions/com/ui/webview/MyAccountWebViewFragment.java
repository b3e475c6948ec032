/*
 * Shows the profile web view and, for a signed-in user, adds a chat menu item whose badge tracks
 * unread messages. Once the menu is built, the fragment registers with MainActivity, which pushes
 * changes through onUnreadMessagesChanged. onPause drops the badge reference, so those pushes stop
 * touching it until the menu is built again.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class MyAccountWebViewFragment extends WebViewFragment implements MainActivity.UnreadMessagesChangedListener {

    private MenuItem menuChats;
    private TextView badge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.init(Arrays.asList("m", "profile"), null, null, true);

        setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Si no está logueado no mostramos el botón de chat ni ponemos el badge de mensajes sin leer.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // The menu item comes from MainActivity and the badge lives in its action view; the
            // current state is applied at once from the activity's pendingMessages field.
            menuChats = getMainActivity().onCreateOptionsMenuHomeTab(getView(), menu, inflater);

            badge = menuChats.getActionView().findViewById(R.id.badge);

            getMainActivity().setUnreadMessagesChangedListener(this);
            updateBadge(getMainActivity().pendingMessages);

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        badge = null;
    }


    @Override
    public void onUnreadMessagesChanged(boolean pendingMessages) {
        // Hides the chat item if the user has signed out since the menu was built.
        menuChats.setVisible(FirebaseAuth.getInstance().getCurrentUser() != null);
        updateBadge(pendingMessages);
    }

    private void updateBadge(boolean pendingMessages) {
        //Si no está el badge (p. ej. tras onPause), no hacemos nada.
        if (badge != null) {
            badge.setVisibility(pendingMessages ? View.VISIBLE : View.GONE);
        }
    }
}
