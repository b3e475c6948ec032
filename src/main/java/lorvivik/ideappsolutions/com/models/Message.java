/*
 * A message read from a Firebase snapshot. Its type is stored as a MessageType ordinal, and it may
 * carry an embedded pick.
 */
package lorvivik.ideappsolutions.com.models;

import com.google.firebase.database.DataSnapshot;

import lorvivik.ideappsolutions.com.framework.FbDb;

public class Message {

    public enum MessageType {
        TEXT,
        IMAGE,
        AUDIO,
        RESERVED,
        UNREAD,
    }

    public String uid;
    public int type;
    public long time;
    public String textContent;
    public String locale;
    public String imageUri;
    public String audioUri;
    public int duration;
    public Pick pick;
    public String sender;
    public Integer totalViews;

    public Message(DataSnapshot snapshot) {
        // The uid is the snapshot's own key, not a child value.
        uid = snapshot.getKey();
        type = FbDb.getChildValueOrDefaultInt(snapshot, "type", 0);
        time = FbDb.getChildValueOrDefaultLong(snapshot, "time", 0L);
        textContent = FbDb.getChildValueOrDefaultString(snapshot, "textContent", null);
        // Locale falls back to es, while totalViews below stays null when absent instead of
        // defaulting to 0.
        locale = FbDb.getChildValueOrDefaultString(snapshot, "locale", "es");
        imageUri = FbDb.getChildValueOrDefaultString(snapshot, "imageUri", null);
        audioUri = FbDb.getChildValueOrDefaultString(snapshot, "audioUri", null);
        duration = FbDb.getChildValueOrDefaultInt(snapshot, "duration", 0);
        sender = FbDb.getChildValueOrDefaultString(snapshot, "sender", null);
        totalViews = FbDb.getChildValueOrDefaultInt(snapshot, "totalViews", null);
        // A pick is built only when the pick child holds a value; otherwise pick stays null.
        DataSnapshot pickSnapshot = snapshot.child("pick");
        if (pickSnapshot.getValue() != null)
            pick = new Pick(pickSnapshot);
    }

    /**
     * An ordinal past the last constant falls back to TEXT, so 4 gives UNREAD and 5 gives TEXT.
     */
    public MessageType getMessageTypeEnum() {
        MessageType[] values = MessageType.values();
        return type < values.length ? values[type] : MessageType.TEXT;
    }

}
