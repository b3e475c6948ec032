package lorvivik.ideappsolutions.com.infrastructure;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import lorvivik.ideappsolutions.com.models.Message;

/**
 * Classe auxiliar que efetua a paginação de mensagens de acordo com um query fornecido a partir de uma referência
 * de mensagens.
 */
public class MessagePaginator {
    /**
     * The number of messages fetched by the first load and by each older page.
     */
    private static final int PAGE_SIZE = 50;

    private Query query;
    private Query observedItemsQuery;
    private ChildEventListener observedItemsChildEventListener;
    /**
     * Set during the first load so that the initial onChildAdded callbacks fill sortedItems
     * without triggering an update or unread counting per message.
     */
    public boolean loading;
    private String userUid;
    private OnItemsChangedListener onItemsChangedListener;

    public ArrayList<Message> items = new ArrayList<>();
    /**
     * Keys from messageKey sort by zero-padded time and then by uid, so the TreeMap iterates from
     * oldest to newest.
     */
    public TreeMap<String, Message> sortedItems = new TreeMap<>();
    public Long unreadMessagesCount;
    public Long unreadMessagesIndex;
    /**
     * Becomes true only when the first load fills a whole page, which means older messages may
     * exist.
     */
    private boolean moreData = false;

    public interface OnItemsChangedListener {
        void onItemsChanged(boolean firstLoad);
    }

    /**
     * Construtor.
     * @param query Query a partir da referência que será utilizada para localizar as mensagens pretendidas.
     * @param onItemsChangedListener A função que será invocada quando a coleção de itens sofrer alterações.
     */
    public MessagePaginator(Query query, OnItemsChangedListener onItemsChangedListener) {
        this.query = query;
        this.onItemsChangedListener = onItemsChangedListener;
    }

    /**
     * Guarda a localização atual de mensagens não lidas.
     * @param unreadMessagesIndex Localização atual de mensagens não lidas.
     */
    public void setUnreadMessagesIndex(long unreadMessagesIndex) {
        this.unreadMessagesIndex = unreadMessagesIndex;
    }

    /**
     * Guarda o número total de mensagens não lidas.
     * @param unreadMessagesCount Número total de mensagens não lidas.
     */
    public void setUnreadMessagesCount(long unreadMessagesCount) {
        this.unreadMessagesCount = unreadMessagesCount;
    }

    /**
     * Solicita a paginação da próxima página de um total de resultados máximos de PAGE_SIZE.
     */
    public void loadPage() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null)
            return;
        // The uid is cached until pause, so the sender comparisons use the user who started the
        // session.
        if (userUid == null)
            userUid = currentUser.getUid();

        // A second call during the first load is ignored. Paging to older messages does not set
        // this flag.
        if (loading)
            return;

        if (observedItemsQuery == null) {
            // The single-value listener is added before the child listener. Both queries are the
            // same, so the child events for the first page arrive and are stored before
            // onDataChange runs.
            observedItemsQuery = query.limitToLast(PAGE_SIZE);
            loading = true;
            final Query firstPageQuery = observedItemsQuery;
            observedItemsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A first load that a pause left behind is superseded by the next one.
                    if (firstPageQuery != observedItemsQuery)
                        return;
                    // This reads the size after the initial onChildAdded calls have filled
                    // sortedItems. For example, 50 messages means a next page may exist, while 30
                    // means there are no older ones.
                    moreData = sortedItems.size() >= PAGE_SIZE;
                    loading = false;
                    updateItems(true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loading = false;
                }
            });
            observedItemsChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Message message = new Message(dataSnapshot);
                    sortedItems.put(messageKey(message), message);

                    // After the first load, each new message moves the unread marker forward by
                    // one. Only messages from other users add to the unread count.
                    if (!loading) {
                        // Novas mensagens não lidas provenientes do utilizador iniciam-se lidas.
                        if (unreadMessagesCount != null && unreadMessagesIndex != null && unreadMessagesCount > 0) {
                            if (!Objects.equals(message.sender, userUid))
                                unreadMessagesCount++;
                            unreadMessagesIndex++;
                        }

                        updateItems();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String s) {
                    Message message = new Message(snapshot);
                    sortedItems.put(messageKey(message), message);

                    if (!loading) {
                        updateItems();
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    Message item = new Message(snapshot);
                    // Removal is only reported when the message is leaving the limitToLast window.
                    // The check below makes sure the message really was deleted before it is
                    // dropped, so older messages shown through paging stay.
                    if (sortedItems.containsKey(messageKey(item))) {
                        MessagePaginator self = MessagePaginator.this;

                        // Confirma que a mensagem deixou de existir antes de a remover da coleção.
                        snapshot.getRef().addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot currentSnapshot) {
                                if(!currentSnapshot.exists()) {
                                    // Counted from the newest, as the unread marker is.
                                    int oldIndex = self.sortedItems.size() - 1 - indexOfItem(self.sortedItems.keySet(), messageKey(item));
                                    self.sortedItems.remove(messageKey(item));
                                    // The counters are adjusted only when the removed message sat
                                    // at or before the unread marker.
                                    if (self.unreadMessagesCount != null && self.unreadMessagesIndex != null && self.unreadMessagesCount > 0 && oldIndex <= self.unreadMessagesIndex) {
                                        if (!Objects.equals(item.sender, userUid))
                                            self.unreadMessagesCount--;
                                        self.unreadMessagesIndex--;
                                    }

                                    self.updateItems();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        });
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String s) {}

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            };
            observedItemsQuery.addChildEventListener(observedItemsChildEventListener);
        } else if (moreData) {
            Message firstItem = sortedItems.size() > 0 ? sortedItems.firstEntry().getValue() : null;
            if (firstItem != null) {
                // Requires the query to be ordered by the child used for time, with uid as the
                // tie-breaking key, to match endAt(time, uid).
                query.limitToLast(PAGE_SIZE).endAt(firstItem.time, firstItem.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Message message = new Message(snapshot);
                            sortedItems.put(messageKey(message), message);
                        }
                        updateItems();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }
    }

    /**
     * Remove o listener e outros recursos atribuidos ao objeto.
     */
    public void pause() {
        // After pause, the next loadPage starts a fresh first load, also when the first load had
        // not finished. Items already in sortedItems are kept and are merged with the new results.
        if (observedItemsQuery != null && observedItemsChildEventListener != null)
            observedItemsQuery.removeEventListener(observedItemsChildEventListener);

        observedItemsQuery = null;
        observedItemsChildEventListener = null;
        userUid = null;
        loading = false;
    }

    /**
     * Remove uma mensagem da coleção de mensagens paginada.
     * @param item Mensagem a ser removida.
     */
    public void removeItem(Message item) {
        String key = messageKey(item);
        // Removes the message only from the local collection, not from the database.
        if (sortedItems.containsKey(key)) {
            sortedItems.remove(messageKey(item));
            updateItems();
        }
    }

    private String messageKey(Message item) {
        // The time is zero-padded to 19 digits, the width of Long.MAX_VALUE, so string order
        // matches numeric order. For example, time 1700 gives "0000000000000001700_uid".
        return String.format("%019d_%s", item.time, item.uid);
    }

    private void updateItems() {
        updateItems(false);
    }

    private void updateItems(boolean firstLoad) {
        // The first-load flag is reported only when the list was empty before, so resuming after
        // pause with items kept reports false.
        if (items.size() > 0)
            firstLoad = false;

        items.clear();
        items.addAll(sortedItems.values());
        // The list is exposed newest first, the reverse of sortedItems.
        Collections.reverse(items);
        if (onItemsChangedListener != null)
        try {
            onItemsChangedListener.onItemsChanged(firstLoad);
        }
        catch (Exception ignored) {}
    }

    /**
     * A linear scan of the sorted keys, returning -1 when the key is absent.
     */
    private int indexOfItem(Set<String> items, String e) {
        int i = 0;
        for (String item : items) {
            if (item.equals(e)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public void dispose() {
        // Only the callback is detached. Firebase listeners stay registered until pause is called.
        onItemsChangedListener = null;
    }
}
