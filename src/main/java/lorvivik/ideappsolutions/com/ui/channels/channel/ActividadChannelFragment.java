/*
 * Supplies ChannelFragment with the database reference that FbChannel.activityDatabaseReference
 * returns for the current channelUid, so the inherited message screen shows that data.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import com.google.firebase.database.DatabaseReference;

import lorvivik.ideappsolutions.com.firebase.FbChannel;

public class ActividadChannelFragment extends ChannelFragment {

    @Override
    protected DatabaseReference firebaseMessagesReference() {
        return FbChannel.activityDatabaseReference(channelUid);
    }
}
