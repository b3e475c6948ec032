/*
 * Direct chat summary with last-message details and message counters.
 */
package lorvivik.ideappsolutions.com.models;

public class Chat {
    public String userId;
    public String name;
    public String uid;
    public String lastMessage;
    public long lastMessageDate;
    public long totalMessages;
    public long totalMessagesRead;
    public String image;

    /**
     * Clamps at zero, so 5 total and 7 read gives 0 rather than -2.
     */
    public long unreadMessages() {
        long unread = totalMessages - totalMessagesRead;
        return unread < 0 ? 0 : unread;
    }

}
