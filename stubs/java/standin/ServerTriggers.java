// Stand-in for the server's database triggers (written from the counters the app reads): when a new
// message appears under usersChats/{a}/{b}/messages it increments users/{a}/userData/chats/{b}/totalMessages;
// under channels/{ch}/messages it increments usersChannels/{ch}/totalMessages and sets lastMessage/lastMessageDate.
// Called by the database stand-in (LocalTree) on every write, client or backend.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class ServerTriggers {
    private ServerTriggers() {}

    /** Writes (path to value) the triggers make after the tree went from before to after. */
    public static Map<String, Object> writes(Object before, Object after) {
        Map<String, Object> out = new HashMap<>();
        Map<?, ?> chatsBefore = map(before, "usersChats"), chatsAfter = map(after, "usersChats");
        if (chatsBefore != chatsAfter)
            for (Map.Entry<?, ?> a : chatsAfter.entrySet())
                for (Map.Entry<?, ?> b : map(a.getValue()).entrySet()) {
                    Map<?, ?> added = added(map(map(chatsBefore, a.getKey()), b.getKey(), "messages"), map(b.getValue(), "messages"));
                    String path = "users/" + a.getKey() + "/userData/chats/" + b.getKey() + "/totalMessages";
                    if (!added.isEmpty()) out.put(path, number(get(after, path)) + added.size());
                }
        Map<?, ?> channelsBefore = map(before, "channels"), channelsAfter = map(after, "channels");
        if (channelsBefore != channelsAfter)
            for (Map.Entry<?, ?> c : channelsAfter.entrySet()) {
                Map<?, ?> added = added(map(channelsBefore, c.getKey(), "messages"), map(c.getValue(), "messages"));
                String path = "usersChannels/" + c.getKey();
                if (added.isEmpty() || get(after, path) == null) continue;
                out.put(path + "/totalMessages", number(get(after, path + "/totalMessages")) + added.size());
                Map<?, ?> last = null;
                for (Object m : added.values()) if (last == null || number(map(m).get("time")) >= number(last.get("time"))) last = map(m);
                Map<?, ?> pick = map(last, "pick");
                out.put(path + "/lastMessageDate", number(last.get("time")));
                out.put(path + "/lastMessage", last.get("textContent") != null ? last.get("textContent") : !pick.isEmpty() ? "Pick: " + pick.get("event")
                        : last.get("imageUri") != null ? "Imagen" : last.get("audioUri") != null ? "Audio" : "");
            }
        return out;
    }

    private static Map<?, ?> added(Map<?, ?> before, Map<?, ?> after) {
        Map<Object, Object> out = new HashMap<>();
        if (before != after) for (Map.Entry<?, ?> e : after.entrySet()) if (!before.containsKey(e.getKey())) out.put(e.getKey(), e.getValue());
        return out;
    }

    private static Object get(Object node, String path) {
        for (String k : path.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    private static Map<?, ?> map(Object node, Object... keys) {
        for (Object k : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node instanceof Map ? (Map<?, ?>) node : new HashMap<>();
    }

    private static long number(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }
}
