/*
 * Represents a channel and its message counters. It is filled from a Firebase snapshot, from JSON
 * through fromJson, or with just a uid. Each source fills a different set of fields, so validity
 * and the unread count depend on which source was used.
 */
package lorvivik.ideappsolutions.com.models;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.FbDb;
import lorvivik.ideappsolutions.com.framework.StringUtils;

public class Channel {

    public String uid;
    public String name;
    public long totalMessagesRead;
    public long totalMessages;
    public String lastMessage;
    public long lastMessageDate;
    public String image;
    public String owner;
    public String description;
    public boolean isFree;
    public boolean isOfficial;
    public int id;

    /**
     * Starts empty; neither the snapshot constructor nor fromJson adds to it.
     */
    public ArrayList<Price> prices = new ArrayList<>();

    public Channel() {
    }

    /**
     * Reads each child with a default when it is absent: 0 for numbers, false for flags and null
     * for strings. Description and prices are not read here.
     */
    public Channel(DataSnapshot snapshot) {
        id = FbDb.getChildValueOrDefaultInt(snapshot, "id", 0);
        uid = FbDb.getChildValueOrDefaultString(snapshot, "uid", null);
        image = FbDb.getChildValueOrDefaultString(snapshot, "image", null);
        name = FbDb.getChildValueOrDefaultString(snapshot, "name", null);
        totalMessagesRead = FbDb.getChildValueOrDefaultLong(snapshot, "totalMessagesRead", 0L);
        totalMessages = FbDb.getChildValueOrDefaultLong(snapshot, "totalMessages", 0L);
        lastMessage = FbDb.getChildValueOrDefaultString(snapshot, "lastMessage", null);
        lastMessageDate = FbDb.getChildValueOrDefaultLong(snapshot, "lastMessageDate", 0L);
        owner = FbDb.getChildValueOrDefaultString(snapshot, "owner", null);
        isFree = FbDb.getChildValueOrDefaultBoolean(snapshot, "isFree", false);
        isOfficial = FbDb.getChildValueOrDefaultBoolean(snapshot, "isOfficial", false);
    }

    public Channel(String uid) {
        this.uid = uid;
    }

    /**
     * Uses getInt and getString, so any missing key throws JSONException. uid is never set here,
     * so isValid returns false for the result until a uid is assigned.
     */
    public static Channel fromJson(JSONObject json) throws JSONException {
        Channel c = new Channel();
        c.id = json.getInt("id");
        c.image = json.getString("image");
        c.name = json.getString("name");
        c.description = json.getString("description");
        return c;
    }

    /**
     * Returns 0 when there are no messages or when reads exceed messages. For example, 10 total
     * and 4 read gives 6, while 10 total and 12 read gives 0.
     */
    public long getUnreadMessages() {
        long unread = totalMessages > 0 ? totalMessages - totalMessagesRead : 0;
        return unread < 0 ? 0 : unread;
    }

    /**
     * True only when id is non-zero and both uid and name are non-empty.
     */
    public boolean isValid() {
        return id != 0 && !StringUtils.isNullOrEmpty(uid) && !StringUtils.isNullOrEmpty(name);
    }

}
