/*
 * Channel screen for a channel the user owns. The constructor turns on writing messages, the
 * contextual menu and affiliation links in ChannelFragment. onViewCreated starts an asynchronous
 * load of the channel owner's user data and shows a new-pick button that opens
 * NewPickBottomDialog. The options menu navigates to the cron, channel users and channel activity
 * screens, passing the channel uid, name and image, and hides the activity item for free channels.
 * Messages use the channel's messages reference, the chat lives under usersChannels/<channelUid>,
 * and each outgoing message starts with totalViews set to 1.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.firebase.FbChannel;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.picks.NewPickBottomDialog;

public class MisCanalesChannelFragment extends ChannelFragment
{
    /**
     * Owner's user data; null until UserApi replies.
     */
    private UserData tipster;
    private Menu menu;

    public MisCanalesChannelFragment()
    {
        writeMessagesEnabled = true;
        contextualMenuEnabled = true;
        affiliationLinksEnabled = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        //Datos del tipster
        loadUserData();

        ImageButton newPickButton = view.findViewById(R.id.new_pick_button);

        newPickButton.setVisibility(View.VISIBLE);

        newPickButton.setOnClickListener(_view ->
        {
            // A tap before the user data arrives, or without any data, passes sport id 0.
            NewPickBottomDialog.newInstance(channelServiceId,
            tipster != null ?
                tipster.sportId :
                0).
            show(getChildFragmentManager(), null);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be used.
        setHasOptionsMenu(true);
    }

    private void loadUserData()
    {
        UserApi.getUserData(channelOwner, new UserApi.GetUserDataListener()
        {
            @Override
            public void onComplete(boolean success, UserData userData)
            {
                // Stored whether or not the call succeeded; the button's null check covers a
                // missing value.
                tipster = userData;
            }
        });
    }

    @Override
    protected DatabaseReference firebaseMessagesReference()
    {
        return FbChannel.messagesDatabaseReference(channelUid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_mis_canales_channel_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Kept so that updateMenu can change the activity item's visibility.
        this.menu = menu;

        updateMenu();
    }

    private void updateMenu()
    {
        // menu stays null until onCreateOptionsMenu has run.
        if(this.menu != null)
        {
            this.menu.findItem(R.id.menu_channel_activity).setVisible(!channelIsFree);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        // The arguments are built for every item, including those passed on to the superclass,
        // which ignores them.
        Bundle args = new Bundle();
        args.putString("channelUid", channelUid);
        args.putString("channelName", channelName);
        args.putString("channelImage", channelImage);

        if(id == R.id.menu_cron)
        {
            Navigation.findNavController(getView()).navigate(R.id.dest_cron, args);
            return true;
        }
        else if(id == R.id.menu_view_users)
        {
            Navigation.findNavController(getView()).navigate(R.id.dest_usuarios_canal, args);
            return true;
        }
        else if(id == R.id.menu_channel_activity)
        {
            Navigation.findNavController(getView()).navigate(R.id.dest_actividad_canal, args);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected DatabaseReference chatReference()
    {
        // Points at usersChannels/<channelUid> in the Firebase Realtime Database.
        return FirebaseDatabase.getInstance().getReference().
            child("usersChannels").
            child(channelUid);
    }

    @Override
    protected void configureMessage(HashMap<String,Object> message)
    {
        super.configureMessage(message);

        // Written after the superclass has filled the map, so this value wins over any totalViews
        // it set.
        message.put("totalViews", 1);
    }
}
