/*
 * Shows a list of messages read from a Realtime Database query ordered by "time", and lets the
 * user send text, image and audio messages to it. onViewCreated builds a MessagePaginator over
 * that query, a MessagesAdapter that reads the paginator's item list, and one AudioPlayer shared
 * by every audio row. onResume compares a total-messages counter with a read counter to mark
 * unread messages before the first page loads, and reaching the top of the list loads further
 * pages. Every send goes through sendMessage, which pushes the values under a new key and then may
 * copy them to a receiver, update chat summaries and call messageSent. Subclasses supply the
 * database references, storage paths and hooks; the base gives null or no-ops for all but
 * firebaseMessagesReference.
 */
package lorvivik.ideappsolutions.com.ui.messages;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.BookieAffiliationApi;
import lorvivik.ideappsolutions.com.api.ChannelMessageTranslationApi;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.ObjectUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.MessagePaginator;
import lorvivik.ideappsolutions.com.models.Bookie;
import lorvivik.ideappsolutions.com.models.Message;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.channels.channel.CheckAudioDialog;
import lorvivik.ideappsolutions.com.ui.channels.channel.EditMessageTextDialog;
import lorvivik.ideappsolutions.com.ui.channels.channel.MessageAudioViewHolder;
import lorvivik.ideappsolutions.com.ui.channels.channel.MessageViewHolder;
import lorvivik.ideappsolutions.com.ui.channels.channel.NewMessageImageDialog;

/**
 * Subclasses must provide firebaseMessagesReference; the flags in the properties region choose
 * which controls and extra writes are active. Flags read in onViewCreated (writeMessagesEnabled,
 * showTotalViews, showTranslationLinks, contextualMenuEnabled and the first button visibility)
 * take effect only from that call on.
 */
public abstract class MessagesFragment extends BaseFragment {

    /**
     * The ordinals serve as RecyclerView view-type ints, and onCreateViewHolder maps them back by
     * index. The base viewTypeOfMessage returns only TEXT_LEFT, IMAGE_LEFT, AUDIO_LEFT and PICK,
     * so the _RIGHT layouts are reached only when an override returns them.
     */
    public enum ViewType {
        TEXT_LEFT,
        TEXT_RIGHT,
        IMAGE_LEFT,
        IMAGE_RIGHT,
        AUDIO_LEFT,
        AUDIO_RIGHT,
        PICK,
    }

    /**
     * Reports the end of a send; success is false when the database write fails, otherwise
     * whatever messageSent reports.
     */
    public interface AsyncTaskCompletionListener {
        void onComplete(boolean success);
    }

    /**
     * Holds the one MediaPlayer behind every audio row, so only one message plays at a time.
     * playViewHolder is the row bound to playback and playMessageUid the message it played.
     * prepareViewHolder is set while prepareAsync is pending and blocks further play clicks until
     * preparation completes or fails.
     */
    private class AudioPlayer implements MessageAudioViewHolder.MessageAudioViewHolderListener {
        private MediaPlayer mediaPlayer;
        private String playMessageUid;
        private MessageAudioViewHolder playViewHolder;
        private MessageAudioViewHolder prepareViewHolder;

        public AudioPlayer() {
            mediaPlayer = new MediaPlayer();

            // When preparation ends, playback starts where the row's seekbar stands, e.g. a bar at
            // 12000 starts 12 s in, since MediaPlayer seeks in milliseconds. The row then becomes
            // the playing row, which also clears prepareViewHolder. If an error already cleared
            // it, nothing starts.
            mediaPlayer.setOnPreparedListener(mp -> {
                if (prepareViewHolder != null) {
                    mp.seekTo(prepareViewHolder.getSeekbarProgress());
                    prepareViewHolder.start();
                    mp.start();
                    setPlayViewHolder(prepareViewHolder);
                }
            });

            // At the end of the track only the row's controls change to stopped; playViewHolder
            // and playMessageUid keep their values.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (playViewHolder != null) {
                    playViewHolder.stop();
                }
            });

            // A source that fails to prepare ends the pending state, so later play clicks get through.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                prepareViewHolder = null;
                return false;
            });
        }

        /**
         * Records the row and its message uid and clears the pending marker, so later play clicks
         * are accepted again. A row with no message leaves the uid null, so the resume path in
         * onPlayButtonClicked cannot match and the next click prepares the source again.
         */
        public void setPlayViewHolder(MessageAudioViewHolder playViewHolder) {
            this.playViewHolder = playViewHolder;

            playMessageUid = null;
            prepareViewHolder = null;

            Message message = playViewHolder.getMessage();
            if (message != null) {
                playMessageUid = message.uid;
            }
        }

        public String getPlayMessageUid() {
            return playMessageUid;
        }

        /**
         * Acts only once a row has played. reset returns the player to its idle state, so a new
         * data source must be set before the next start. Called from onDestroy before release.
         */
        public void stop() {
            if (playViewHolder != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();

                playViewHolder.stop();
            }
        }

        // region MessageAudioViewHolderListener

        @Override
        public void onPlayButtonClicked(MessageAudioViewHolder holder, Message message) {
            // Every click is ignored while a preparation is pending, so two prepareAsync calls
            // never overlap on the shared player.
            if (prepareViewHolder != null) {
                return;
            }

            // The same row showing the same message resumes without reloading. Any other row, or a
            // recycled row now showing another message, pauses the current one and prepares the
            // new source from scratch.
            if (playViewHolder == holder && message.uid.equals(playMessageUid)) {
                // Resuming keeps the loaded source and seeks to the row's bar, so a bar dragged
                // while paused takes effect here.
                mediaPlayer.seekTo(playViewHolder.getSeekbarProgress());

                playViewHolder.start();
                mediaPlayer.start();
            } else {
                // The previous row's controls show paused, and the field is cleared until the
                // prepared callback sets the new row.
                if (playViewHolder != null) {
                    playViewHolder.pause();
                    playViewHolder = null;
                }
                
                // stop followed by reset brings the player to the idle state that setDataSource
                // needs. prepareViewHolder is set before prepareAsync so the prepared callback can
                // find the row.
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(holder.itemView.getContext(), Uri.parse(message.audioUri));
                    prepareViewHolder = holder;
                    mediaPlayer.prepareAsync();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onPauseButtonClicked(MessageAudioViewHolder holder, Message message) {
            // Pauses the shared player and the playing row, whichever row sent the click.
            if (playViewHolder != null) {
                mediaPlayer.pause();
                playViewHolder.pause();
            }
        }

        @Override
        public void onProgressChanged(MessageAudioViewHolder holder, Message message, int progress) {
            // Only a drag on the playing row moves playback. Other rows just keep the bar
            // position, which becomes their start point when they are played.
            if (playViewHolder == holder) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public int getProgress() {
            // Position in milliseconds of the shared player; every row that asks gets the same
            // value.
            return mediaPlayer.getCurrentPosition();
        }

        /**
         * Called by the adapter for each recycled row; it does nothing, so playback keeps running
         * when its row scrolls away.
         */
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
        }

        // endregion
    }




    /**
     * Renders the paginator's items list, shared by reference, so changes the paginator makes show
     * up once onItemsChanged calls notifyDataSetChanged. bookieAffiliationLinks maps bookie ids to
     * Bookie entries and is filled by loadPage before paging when affiliation links are enabled.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        public Map<Integer, Bookie> bookieAffiliationLinks = null;

        private AudioPlayer audioPlayer;
        private boolean showTotalViews;
        private boolean showTranslationLinks;
        private boolean crearMenuContextual;
        private ArrayList<Message> messages;
        private MessagePaginator messagePaginator;

        public MessagesAdapter(final MessagePaginator messagePaginator,
                               final AudioPlayer audioPlayer, final boolean showTotalViews,
                               final boolean showTranslationLinks, final boolean crearMenuContextual) {
            super();


            this.messagePaginator = messagePaginator;
            // Assignment shares the paginator's list object rather than copying it, so size and
            // contents always follow the paginator.
            this.messages = messagePaginator.items;
            this.audioPlayer = audioPlayer;
            this.showTotalViews = showTotalViews;
            this.showTranslationLinks = showTranslationLinks;
            this.crearMenuContextual = crearMenuContextual;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the list end fall back to TEXT_LEFT instead of throwing.
            if (position < messages.size()) {
                Message message = messages.get(position);
                ViewType viewType = viewTypeOfMessage(message);
                return viewType.ordinal();
            }

            return ViewType.TEXT_LEFT.ordinal();
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewType type;
            try {
                // An int outside the enum range throws ArrayIndexOutOfBoundsException, which is
                // caught here and turned into TEXT_LEFT.
                type = ViewType.values()[viewType];
            } catch (Exception e) {
                type = ViewType.TEXT_LEFT;
            }

            int layoutResId = layoutResIdFromViewType(type);
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            MessageViewHolder messageViewHolder = MessageViewHolder.create(MessagesFragment.this,
                    type, view, showTotalViews, showTranslationLinks,
                    crearMenuContextual);

            // Audio rows report clicks and seekbar drags to the shared AudioPlayer, which is how
            // one player serves every row.
            if (messageViewHolder instanceof MessageAudioViewHolder) {
                MessageAudioViewHolder messageAudioViewHolder = (MessageAudioViewHolder) messageViewHolder;
                messageAudioViewHolder.setMessageAudioViewHolderListener(audioPlayer);
            }

            messageViewHolder.setContextMenuMessageViewHolderListener(contextMenuMessageViewHolderListener);

            return messageViewHolder;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            if (position < messages.size()) {
                Message message = messages.get(position);

                // A missing unread count counts as 0, which disables the unread marker below.
                long unreadMessagesCount = ObjectUtils.getValueOrDefault(messagePaginator.unreadMessagesCount, 0L);

                // Only the row whose position equals the paginator's unread index carries the
                // marker, and only when the count is positive. For example, count 3 with index 2
                // marks row 2 and passes 3 to bind.
                boolean isFirstUnread = (messagePaginator.unreadMessagesIndex != null) &&
                        (position == messagePaginator.unreadMessagesIndex) &&
                        (unreadMessagesCount > 0);

                // The link and image are written onto the pick object held in the shared list, so
                // they persist for later binds of the same message.
                if ((message.pick != null) && (bookieAffiliationLinks != null) && bookieAffiliationLinks.containsKey(message.pick.bookieId)) {
                    Bookie bookie = bookieAffiliationLinks.get(message.pick.bookieId);
                    message.pick.bookieAffiliationLink = bookie.affiliationLink;
                    message.pick.bookieImage = bookie.image;
                }

                holder.bind(message, isFirstUnread, unreadMessagesCount);

                if (holder instanceof MessageAudioViewHolder) {
                    MessageAudioViewHolder miholder = (MessageAudioViewHolder) holder;

                    // Play state is restored by message uid rather than by holder, so a recycled
                    // row showing the playing message looks playing and any other row looks
                    // stopped. message.uid must not be null here.
                    if (message.uid.equals(audioPlayer.playMessageUid)) {
                        miholder.start();
                    } else {
                        miholder.stop();
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public void onViewRecycled(@NonNull MessageViewHolder holder) {
            super.onViewRecycled(holder);
            audioPlayer.onViewRecycled(holder);
        }
    }

    /**
     * Matched in onActivityResult to recognise the image chooser's answer.
     */
    private static final int REQUEST_CODE_IMAGE_PICKER = 1;

    /**
     * Turns true after the first unread calculation. From then on, each counter change is written
     * straight to the read counter without recomputing unread.
     */
    private boolean totalMensajesLoaded;
    private Long totalMessagesCount;
    /**
     * unreadMessagesCount is total minus read, and unreadMessagesIndex is that count minus one;
     * both are handed to the paginator for the marker and the first-page scroll.
     */
    private Long unreadMessagesCount;
    private Long unreadMessagesIndex;
    /**
     * Kept so onPause can detach the listener it registered.
     */
    private DatabaseReference totalMessagesCountRef;
    private ValueEventListener totalMessagesCountValueListener;

    /**
     * Created anew for each view; onViewCreated releases the earlier one and onDestroy releases
     * the last.
     */
    private AudioPlayer audioPlayer;
    protected MessagesAdapter messagesAdapter;
    protected RecyclerView messagesRecyclerView;
    private EditText messageEditText;
    private FrameLayout progressBar;
    private LinearLayoutManager messagesLayoutManager;
    protected MessagePaginator messagePaginator;
    private ImageButton attachButton;
    private ImageButton sendButton;
    private ImageButton recordButton;
    private AudioRecorder audioRecorder;
    /**
     * Given to every holder in onCreateViewHolder; it handles the delete, edit-text and copy-text
     * menu entries.
     */
    private MessageViewHolder.ContextMenuMessageViewHolderListener contextMenuMessageViewHolderListener = new MessageViewHolder.ContextMenuMessageViewHolderListener() {
        @Override
        public void onMenuEliminarClicked(Message message) {

            // The API call runs first. Only when it reports success are the database node removed,
            // the item removed through the paginator and any attached storage files deleted. On
            // failure nothing local changes.
            ChannelMessageTranslationApi.destroy(channelUid, message, new CompletionListener() {
                @Override
                public void onComplete(boolean success, String error) {
                    if(success) {
                        firebaseMessagesReference()
                                .child(message.uid)
                                .removeValue();

                        messagePaginator.removeItem(message);

                        // getReferenceFromUrl treats a non-empty audioUri or imageUri as a storage
                        // URL of this project's bucket.
                        if (!StringUtils.isNullOrEmpty(message.audioUri)) {
                            FirebaseStorage.getInstance()
                                    .getReferenceFromUrl(message.audioUri)
                                    .delete();
                        }

                        if (!StringUtils.isNullOrEmpty(message.imageUri)) {
                            FirebaseStorage.getInstance()
                                    .getReferenceFromUrl(message.imageUri)
                                    .delete();
                        }
                    }
                }
            });
        }

        @Override
        public void onMenuEditarTextoClicked(Message message) {
            String messageTxt = message.textContent;
            // The dialog gets the message node's reference and the current text, and performs the
            // edit itself.
            DatabaseReference messageRef = firebaseMessagesReference().child(message.uid);

            EditMessageTextDialog dialog = EditMessageTextDialog.newInstance(channelUid, message, messageRef, messageTxt);
            dialog.show(getChildFragmentManager(), null);
        }

        @Override
        public void onMenuCopiarTextoClicked(Message message) {
            // Copies textContent as plain text under the label "mensaje"; nothing happens if no
            // clipboard service is returned.
            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("mensaje", message.textContent);
            if(clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        }
    };

    // region Für Subclasses

    protected boolean validarEnvioMensaje() { return true; }
    /**
     * These hooks default to null. A subclass that sets hasChat must override chatReference, and
     * one that sets hasReceiverChat must override firebaseMessagesReceiverReferencee and
     * receiverChatReference, because sendMessage and updateChat use them without a null check.
     */
    protected String imagesStoragePath() { return null; }
    /**
     * Unread tracking in onResume runs only when this and the read reference are both non-null;
     * otherwise pages load without a marker.
     */
    protected DatabaseReference firebaseTotalMessagesCountReference() { return null; }
    protected DatabaseReference firebaseTotalMessagesReadParentReference() { return null; }
    protected abstract DatabaseReference firebaseMessagesReference();
    protected DatabaseReference firebaseMessagesReceiverReferencee() { return null; }

    /**
     * The read counter lives in the "totalMessagesRead" child of the subclass's parent node, and
     * is absent when there is no parent.
     */
    protected DatabaseReference firebaseTotalMessagesReadReference() {
        DatabaseReference totalMessagesReadParentRef = firebaseTotalMessagesReadParentReference();
        if(totalMessagesReadParentRef != null)
            return totalMessagesReadParentRef.child("totalMessagesRead");
        else
            return null;
    }

    /**
     * A non-null view is added to top_header_layout in onViewCreated.
     */
    protected View setupTopHeaderView() { return null; }

    // endregion

    // region Propiedades

    protected boolean writeMessagesEnabled = false;
    /**
     * When true, the record button shows while the text is empty and swaps with send once text is
     * typed; when false, only send shows.
     */
    protected boolean audioMessagesEnabled = true;
    /**
     * When true, each successful send also updates the chat summary through updateChat.
     */
    protected boolean hasChat = true;
    /**
     * When true, each successful send pushes a copy of the message to the receiver's messages and
     * updates the receiver's chat summary too.
     */
    protected boolean hasReceiverChat = false;
    protected boolean showTotalViews = false;
    protected boolean contextualMenuEnabled = false;
    /**
     * When true, loadPage fetches bookie links once before paging so pick rows can show them.
     */
    protected boolean affiliationLinksEnabled = false;
    protected boolean channelIsFree;
    /**
     * Passed to the translation API on delete and to the edit dialog.
     */
    protected String channelUid = null;
    protected boolean showTranslationLinks = false;
    protected UserData userData;

    public String getChannelUid() {
        return channelUid;
    }
    public boolean getChannelIsFree() {
        return channelIsFree;
    }

    // endregion

    // region Ciclo de vida
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A recreated view gets a new player; the one of the earlier view is released.
        if (audioPlayer != null) audioPlayer.mediaPlayer.release();
        audioPlayer = new AudioPlayer();

        // With no signed-in user, navigation pops back to dest_home and the rest of setup is
        // skipped, so views and the paginator stay unset.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser == null) {
            Navigation.findNavController(view).popBackStack(R.id.dest_home, false);
            return;
        }

        // Configura la vista superior
        View topHeaderView = setupTopHeaderView();
        if (topHeaderView != null) {
            FrameLayout topHeaderLayout = view.findViewById(R.id.top_header_layout);
            topHeaderLayout.addView(topHeaderView);
        }

        // Configura la query para obtener los mensajes ordenados por fecha de emisión
        Query messagesQuery = firebaseMessagesReference()
                .orderByChild("time");

        // Encuentra las vistas
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // Inicializa el paginador de mensajes
        if (messagePaginator != null) {
            // The paginator field outlives the view, so the previous one is disposed before a new
            // one is attached to the new list.
            messagePaginator.dispose();
        }
        messagePaginator = new MessagePaginator(messagesQuery, onItemsChangedListener);
        // The spinner stays visible until onItemsChanged reports the first items.
        progressBar.setVisibility(View.VISIBLE);

        messagesRecyclerView = view.findViewById(R.id.messages_recycler_view);
        messagesLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout puts position 0 at the bottom, so the list grows upward and the top edge
        // is where the scroll listener asks for more.
        messagesLayoutManager.setReverseLayout(true);
        messagesRecyclerView.setLayoutManager(messagesLayoutManager);

        // Crea el adaptador
        messagesAdapter = new MessagesAdapter(messagePaginator, audioPlayer, showTotalViews,
                showTranslationLinks, contextualMenuEnabled);
        messagesRecyclerView.setAdapter(messagesAdapter);
        messagesRecyclerView.addOnScrollListener(messagesRecyclerViewOnScrollListener);

        // Detecta cuando hay cambios el el campo de texto
        LinearLayout messageEditLayout = view.findViewById(R.id.message_edit_layout);
        // Hides the whole input row for read-only screens.
        messageEditLayout.setVisibility(writeMessagesEnabled ? View.VISIBLE : View.GONE);

        messageEditText = view.findViewById(R.id.message_edit_text);
        messageEditText.addTextChangedListener(onMessageEditTextChanged);

        // Clicks en las imágenes
        attachButton = view.findViewById(R.id.attach_button);
        sendButton = view.findViewById(R.id.send_button);
        recordButton = view.findViewById(R.id.record_button);

        // Starting state for an empty text field; the text watcher swaps the two buttons
        // afterwards.
        sendButton.setVisibility(audioMessagesEnabled ? View.GONE : View.VISIBLE);
        recordButton.setVisibility(audioMessagesEnabled ? View.VISIBLE : View.GONE);

        sendButton.setOnClickListener(this::onSendButtonClicked);
        attachButton.setOnClickListener(this::onAttachButtonClicked);

        // The recorder hands the finished file to onStopAudioRecording, which asks for
        // confirmation before any upload or send.
        audioRecorder = new AudioRecorder(this, recordButton, new AudioRecorder.AudioRecorderListener() {
            @Override
            public void onStopRecording(File recordedFile) {
                onStopAudioRecording(recordedFile);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // Counters are fetched fresh on each resume because onPause drops both the reference
            // and the listener.
            DatabaseReference totalMessagesReadParentRef = firebaseTotalMessagesReadParentReference();
            totalMessagesCountRef = firebaseTotalMessagesCountReference();
            DatabaseReference totalMessagesReadRef = firebaseTotalMessagesReadReference();

            if((totalMessagesReadRef != null) && (totalMessagesCountRef != null)) {
                // The first callback reads the read counter once, computes unread, marks
                // everything read by writing the total, sets the loaded flag and loads the first
                // page. Later callbacks, such as new messages arriving while the screen is
                // visible, only write the total, so the user stays fully read. Example: total 10
                // and read 7 give unread 3 and index 2.
                totalMessagesCountValueListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot totalMessagesSnapshot) {
                        // A missing counter node counts as zero messages.
                        if (totalMessagesSnapshot.exists()) {
                            totalMessagesCount = (Long) totalMessagesSnapshot.getValue();
                        } else {
                            totalMessagesCount = 0L;
                        }

                        if (totalMensajesLoaded) {
                            totalMessagesReadRef.setValue(totalMessagesCount);
                        } else {
                            totalMessagesReadRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot totalMessagesReadSnapshot) {
                                    Long totalMessagesRead;
                                    if (totalMessagesReadSnapshot.exists()) {
                                        totalMessagesRead = (Long) totalMessagesReadSnapshot.getValue();
                                    } else {
                                        totalMessagesRead = 0L;
                                    }

                                    unreadMessagesCount = totalMessagesCount - totalMessagesRead;
                                    // A negative result, e.g. total 5 against read 8, leaves the
                                    // paginator without a marker, but the read counter is still
                                    // reset to 5 below.
                                    if(unreadMessagesCount >= 0) {
                                        unreadMessagesIndex = unreadMessagesCount - 1;
                                        messagePaginator.setUnreadMessagesIndex(unreadMessagesIndex);
                                        messagePaginator.setUnreadMessagesCount(unreadMessagesCount);
                                    }

                                    totalMessagesReadRef.setValue(totalMessagesCount);

                                    totalMensajesLoaded = true;

                                    // The first page waits for the unread values, so
                                    // onItemsChanged can scroll to the marker.
                                    loadPage();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                };

                // Firebase calls a new value listener once with the current value, which starts
                // the first-load path straight away.
                totalMessagesCountRef.addValueEventListener(totalMessagesCountValueListener);

                // On later resumes the page loads at once, and the listener only updates the read
                // counter.
                if (totalMensajesLoaded) {
                    loadPage();
                }
            } else {
                // Without both counter references there is no unread tracking, so paging starts
                // immediately.
                loadPage();
            }

            // userData is replaced whenever the callback arrives, whatever the success flag.
            FbUser.getUserData(firebaseUser.getUid(), (success, data) -> MessagesFragment.this.userData = data);
        }
    }

    private void loadPage() {
        // Links are fetched before paging so the first bind can attach them. The callback stores
        // whatever arrives, and a null result makes the next loadPage fetch again.
        if(affiliationLinksEnabled && (messagesAdapter.bookieAffiliationLinks == null)) {
            BookieAffiliationApi.getLinks((success, bookieAffiliationLinks) -> {
                messagesAdapter.bookieAffiliationLinks = bookieAffiliationLinks;
                messagePaginator.loadPage();
            });
        } else {
            messagePaginator.loadPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The count listener is detached and both fields cleared, so onResume registers a fresh
        // one instead of stacking duplicates.
        if (messagePaginator != null) messagePaginator.pause();

        if (totalMessagesCountRef != null) {
            if (totalMessagesCountValueListener != null) {
                totalMessagesCountRef.removeEventListener(totalMessagesCountValueListener);

                totalMessagesCountRef = null;
                totalMessagesCountValueListener = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops audio and releases the shared player when the fragment goes away.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.mediaPlayer.release();
        }
        super.onDestroy();
    }

    // endregion

    // region Clicks

    protected ViewType viewTypeOfMessage(@NonNull Message message) {
        // A pick with a tipster and a non-zero id takes precedence over the message type. Types
        // other than AUDIO and IMAGE fall through to TEXT_LEFT.
        Message.MessageType messageType = message.getMessageTypeEnum();
        if ((message.pick != null) && (message.pick.tipster != null) && (message.pick.id != 0))
            return ViewType.PICK;

        switch (messageType) {
            case AUDIO:
                return ViewType.AUDIO_LEFT;
            case IMAGE:
                return ViewType.IMAGE_LEFT;
        }

        return ViewType.TEXT_LEFT;
    }

    private int layoutResIdFromViewType(ViewType viewType) {
        // Unknown or TEXT_LEFT types share the default text layout, matching the fallback in
        // onCreateViewHolder.
        switch (viewType) {
            case PICK:
                return R.layout.view_holder_message_pick;
            case IMAGE_LEFT:
                return R.layout.view_holder_message_image_left;
            case IMAGE_RIGHT:
                return R.layout.view_holder_message_image_right;
            case AUDIO_LEFT:
                return R.layout.view_holder_message_audio_left;
            case AUDIO_RIGHT:
                return R.layout.view_holder_message_audio_right;
            case TEXT_RIGHT:
                return R.layout.view_holder_message_text_right;
            case TEXT_LEFT:
            default:
                return R.layout.view_holder_message_text_left;
        }
    }

    private void onAttachButtonClicked(View view) {

        // Subclasses can veto sending through validarEnvioMensaje before the picker opens.
        if(!validarEnvioMensaje())
            return;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // The chooser's result comes back in onActivityResult under REQUEST_CODE_IMAGE_PICKER.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.messages_fragment_select_image)), REQUEST_CODE_IMAGE_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks or a missing intent are ignored. The whole image is decoded into a
        // bitmap, and a null decode result is dropped by openImageDialog.
        if (requestCode == REQUEST_CODE_IMAGE_PICKER && data != null && resultCode == Activity.RESULT_OK) {
            try {
                Uri selectedBitmapUri = data.getData();
                InputStream input = getContext().getContentResolver().openInputStream(selectedBitmapUri);
                Bitmap selectedBitmap = BitmapFactory.decodeStream(input);
                openImageDialog(selectedBitmap);
            } catch (Exception e) {
            }
        }
    }

    private void openImageDialog(Bitmap selectedBitmap) {
        if (selectedBitmap == null) return;
        // The dialog is shown only while the fragment is at least CREATED, since the result can
        // arrive after it has been torn down.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return;

        // Any typed text becomes the caption. The field is cleared only when onClosed reports the
        // message was sent.
        String textoMensaje = messageEditText.getText().toString().trim();
        NewMessageImageDialog dialog = NewMessageImageDialog.newInstance(imagesStoragePath(), selectedBitmap, textoMensaje);
        dialog.setNewMessageImageDialogListener(new NewMessageImageDialog.NewMessageImageDialogListener() {
            @Override
            public void onStoreMessage(String imageUri, long time, String textoMensaje) {
                // The primitive time is boxed and never null, so the base fechaNuevoMensaje
                // returns the dialog's time unchanged; overrides may still change it.
                time = fechaNuevoMensaje(time);

                // Almacena el mensaje en la base de datos
                HashMap<String, Object> values = new HashMap<>();
                values.put("imageUri", imageUri);
                values.put("textContent", textoMensaje);
                values.put("locale", MainActivity.getUserData().translations_locale);
                values.put("time", time);
                // The type is stored as the ordinal of Message.MessageType, so stored messages
                // depend on that enum's order.
                values.put("type", Message.MessageType.IMAGE.ordinal());

                // Lets subclasses add or replace keys before the map is written.
                configureMessage(values);

                sendMessage(values, (success) -> dialog.onStoreMessageCompleted(success));
            }

            @Override
            public void onClosed(boolean messageSent) {
                if (messageSent) {
                    messageEditText.setText(StringUtils.empty());
                }
            }
        });

        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * A null time means stamp now using Fecha.systemTimeMillis; a given time is used as it is.
     */
    protected long fechaNuevoMensaje(Long time) {
        if (time != null) {
            return time.longValue();
        } else {
            return Fecha.systemTimeMillis();
        }
    }

    private void sendMessage(@NonNull HashMap<String, Object> messageValues,
                             @Nullable AsyncTaskCompletionListener completionListener) {
        // El mensaje es almacenado con un id único
        DatabaseReference messageRef = firebaseMessagesReference().push();
        String messageId = messageRef.getKey();

        messageRef.setValue(messageValues)
            .addOnSuccessListener(aVoid -> {
                // The receiver copy, the chat summaries and messageSent run only after the
                // sender's own write succeeds. The receiver copy gets its own key and its write
                // result is not awaited.
                if (hasReceiverChat) {
                    DatabaseReference receiverMessageRef = firebaseMessagesReceiverReferencee().push();
                    String receiverMessageId = receiverMessageRef.getKey();
                    receiverMessageRef.setValue(messageValues);
                }

                if (hasChat) {
                    updateChat(messageValues);
                }
                // All three senders put "time" as a boxed long, so this cast holds unless
                // configureMessage replaces the value.
                messageSent(messageId, (Long) messageValues.get("time"),
                        (success) -> {
                            if (completionListener != null) {
                                completionListener.onComplete(success);
                            }
                        });

            })
            .addOnFailureListener(e -> {
                // On a failed write nothing else is written and the listener gets false.
                if (completionListener != null) {
                    completionListener.onComplete(false);
                }
            });
    }

    private void onSendButtonClicked(View view) {
        // Text that is empty after trimming sends nothing.
        if (StringUtils.isNullOrEmpty(messageEditText.getText().toString().trim())) {
            return;
        }

        if(!validarEnvioMensaje())
            return;

        String textoMensaje = messageEditText.getText().toString().trim();
        long time = fechaNuevoMensaje(null);

        // The field is cleared before the write finishes, and a failed send shows a toast without
        // restoring the text.
        messageEditText.setText(StringUtils.empty());

        if (audioMessagesEnabled) {
            sendButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
        }

        // Almacena el mensaje en la base de datos
        HashMap<String, Object> values = new HashMap<>();
        values.put("textContent", textoMensaje);
        values.put("locale", MainActivity.getUserData().translations_locale);
        values.put("time", time);
        values.put("type", Message.MessageType.TEXT.ordinal());

        configureMessage(values);

        sendMessage(values, (success) -> {
            // A failure answered after the user left the screen shows nothing.
            if (!success && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                showToast(getString(R.string.messages_fragment_send_error));
            }
        });
    }

    /**
     * The base reports success at once; overrides can do further work and report later through the
     * listener.
     */
    protected void messageSent(String messageId, long time,
                            @Nullable AsyncTaskCompletionListener completionListener) {
        if (completionListener != null) {
            completionListener.onComplete(true);
        }
    }

    private void onStopAudioRecording(File recordedFile) {
        if(!validarEnvioMensaje())
            return;

        // audiosStoragePath is null unless a subclass overrides it; the dialog gets it together
        // with the recorded file.
        CheckAudioDialog dialog = CheckAudioDialog.newInstance(audiosStoragePath(), recordedFile);
        dialog.setCheckAudioDialogListener(new CheckAudioDialog.CheckAudioDialogListener() {
            @Override
            public void onStoreMessage(String audioUri, long time, int duration) {
                // As with images, the boxed primitive is never null, so the dialog's time is kept
                // unless fechaNuevoMensaje is overridden.
                time = fechaNuevoMensaje(time);

                HashMap<String, Object> values = new HashMap<>();

                // Audio messages carry no textContent or locale keys, so updateChat falls back to
                // the audio placeholder text.
                values.put("audioUri", audioUri);
                values.put("duration", duration);
                values.put("time", time);
                values.put("type", Message.MessageType.AUDIO.ordinal());

                configureMessage(values);

                sendMessage(values, (success) -> dialog.onStoreMessageCompleted(success));
            }

            @Override
            public void onClosed(boolean messageSent) {
            }
        });
        dialog.show(getChildFragmentManager(), null);
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    private void updateChat(HashMap<String, Object> messageValues) {
        // Summary text is the message text, or the image placeholder, or the audio placeholder, in
        // that order. For example, an image with caption "hi" gives "hi", and an image without a
        // caption gives the content_image string.
        String messageText = (String) ObjectUtils.getValueOrDefault(messageValues.get("textContent"), StringUtils.empty());

        String imageUri = (String) ObjectUtils.getValueOrDefault(messageValues.get("imageUri"), StringUtils.empty());
        if (StringUtils.isNullOrEmpty(messageText) && !StringUtils.isNullOrEmpty(imageUri)) {
            messageText = getString(R.string.messages_fragment_content_image);
        }

        String audioUri = (String) ObjectUtils.getValueOrDefault(messageValues.get("audioUri"), StringUtils.empty());
        if (StringUtils.isNullOrEmpty(messageText) && !StringUtils.isNullOrEmpty(audioUri)) {
            messageText = getString(R.string.messages_fragment_content_audio);
        }

        HashMap<String, Object> chatValues = new HashMap<>();
        chatValues.put("lastMessage", messageText);
        chatValues.put("lastMessageDate", messageValues.get("time"));

        // Separate copies keep changes made by configureChat and configureReceiverChat from
        // leaking into each other.
        HashMap<String, Object> chatUidValues = new HashMap<>(chatValues);
        configureChat(chatUidValues);
        // updateChildren merges only these keys, leaving the chat node's other children intact.
        chatReference().updateChildren(chatUidValues);

        if (hasReceiverChat) {
            HashMap<String, Object> receiverChatUidValues = new HashMap<>(chatValues);
            configureReceiverChat(receiverChatUidValues);
            receiverChatReference().updateChildren(receiverChatUidValues);
        }
    }

    protected String audiosStoragePath() {
        return null;
    }

    protected DatabaseReference chatReference() {
        return null;
    }

    protected DatabaseReference receiverChatReference() {
        return null;
    }

    protected void configureChat(@NonNull HashMap<String, Object> values) {
    }

    protected void configureMessage(@NonNull HashMap<String, Object> values) {
    }

    protected void configureReceiverChat(@NonNull HashMap<String, Object> values) {
    }

    // endregion

    // region Listeners

    private RecyclerView.OnScrollListener messagesRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // canScrollVertically(-1) is false at the top edge, where the reversed layout places
            // the highest positions. It is also false whenever the list is too short to scroll, so
            // every scroll event there calls loadPage.
            if (!recyclerView.canScrollVertically(-1)) {
                loadPage();
            }
        }
    };

    private MessagePaginator.OnItemsChangedListener onItemsChangedListener = new MessagePaginator.OnItemsChangedListener() {
        @Override
        public void onItemsChanged(boolean isFirstPage) {
            // The whole list is redrawn, because the paginator does not report which positions
            // changed.
            messagesAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);

            if (isFirstPage) {
                // After the first page, the list jumps to the unread marker if it is already
                // loaded. For example, index 30 with 20 loaded items causes no scroll.
                long unreadMessagesCount = ObjectUtils.getValueOrDefault(messagePaginator.unreadMessagesCount, 0L);

                if ((messagePaginator.unreadMessagesIndex != null) && (unreadMessagesCount > 0)) {
                    int index = messagePaginator.unreadMessagesIndex.intValue();
                    if (index < messagesAdapter.messages.size()) {
                        messagesRecyclerView.scrollToPosition(index);
                    }
                }
            }
        }
    };

    private TextWatcher onMessageEditTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Send and record swap as text appears or disappears, but only when audio messages are
            // enabled; otherwise the send button stays visible.
            boolean hasMessageText = !StringUtils.isNullOrEmpty(s.toString(), true);

            if (audioMessagesEnabled) {
                sendButton.setVisibility(hasMessageText ? View.VISIBLE : View.GONE);
                recordButton.setVisibility(hasMessageText ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // endregion
}
