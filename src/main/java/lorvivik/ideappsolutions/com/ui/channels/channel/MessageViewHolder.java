/*
 * Base RecyclerView holder for channel messages. The static create picks a subclass from the view
 * type and sets the channel uid and the translation-link setting. bind then fills the unread
 * banner, the view count, the text and the translate and show-original links for every subclass.
 * translationLinks is the holder's fixed setting, showTranslationLinks is the result for the
 * current message, and textTranslated caches the translation until the next bind. setMessageViewed
 * reports a view to Firebase at most once per bind. The optional context menu acts on whichever
 * message is bound when it opens.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelMessageTranslationApi;
import lorvivik.ideappsolutions.com.firebase.FbMessage;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Message;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.messages.MessagesFragment;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder
{
    private LinearLayout unreadMessagesLayout;
    private TextView unreadMessagesText;
    protected TextView contentText;
    protected TextView translateLinkText;
    protected TextView showOriginalLinkText;
    private LinearLayout messageViewsLayout;
    private TextView messageViewsText;
    private ContextMenuMessageViewHolderListener contextMenuMessageViewHolderListener;
    private boolean crearMenuContextual;
    private boolean showTotalViews;
    /**
     * Replaced on every bind; the menu items and the link listeners read it to act on the current
     * message.
     */
    protected Message message;
    /**
     * Result for the current message, recomputed on every bind from translationLinks; it controls
     * whether the two links are ever made visible.
     */
    protected boolean showTranslationLinks;
    /**
     * Setting chosen by create for this holder; it never changes after that.
     */
    private boolean translationLinks;
    protected String channelUid;
    /**
     * Cached translation of the current message; bind resets it to null so a recycled holder
     * fetches again.
     */
    protected String textTranslated = null;
    /**
     * Reset by bind, so each newly bound message can be reported once.
     */
    private boolean viewed;

    public MessageViewHolder(final View itemView, boolean mostrarTotalVisualizaciones, boolean crearMenuContextual)
    {
        super(itemView);

        this.showTotalViews = mostrarTotalVisualizaciones;
        this.crearMenuContextual = crearMenuContextual;

        unreadMessagesLayout = itemView.findViewById(R.id.unread_messages_layout);
        unreadMessagesText = itemView.findViewById(R.id.unread_messages_text);
        translateLinkText = itemView.findViewById(R.id.translate_link_text);
        showOriginalLinkText = itemView.findViewById(R.id.show_original_link_text);
        messageViewsLayout = itemView.findViewById(R.id.message_views_layout);
        messageViewsText = itemView.findViewById(R.id.message_views_text);

        if(crearMenuContextual)
        {
            // The menu is built each time it opens and reads the message field then, so bind must
            // have run before the first long press.
            itemView.setOnCreateContextMenuListener((contextMenu, view, menuInfo) ->
            {
                contextMenu.setHeaderTitle(R.string.message_view_holder_menu_title);

                contextMenu.add(R.string.message_view_holder_menu_delete).
                setOnMenuItemClickListener(item ->
                {
                    // The listener is optional; each item returns true so that the click counts as
                    // handled even without one.
                    if(contextMenuMessageViewHolderListener != null)
                    {
                        contextMenuMessageViewHolderListener.onMenuEliminarClicked(message);
                    }

                    return true;
                });

                // Delete is offered for every message type, but edit and copy only for text and
                // image messages.
                if(message.getMessageTypeEnum() == Message.MessageType.TEXT ||
                message.getMessageTypeEnum() == Message.MessageType.IMAGE)
                {
                    MenuItem itemEditar = contextMenu.add(R.string.message_view_holder_menu_edit);
                    MenuItem itemCopiar = contextMenu.add(R.string.message_view_holder_menu_copy);

                    itemEditar.setOnMenuItemClickListener(item ->
                    {
                        if(contextMenuMessageViewHolderListener != null)
                        {
                            contextMenuMessageViewHolderListener.onMenuEditarTextoClicked(message);
                        }

                        return true;
                    });

                    itemCopiar.setOnMenuItemClickListener(item ->
                    {
                        if(contextMenuMessageViewHolderListener != null)
                        {
                            contextMenuMessageViewHolderListener.onMenuCopiarTextoClicked(message);
                        }

                        return true;
                    });
                }
            });
        }
    }

    public Message getMessage()
    {
        return message;
    }

    public void setContextMenuMessageViewHolderListener(ContextMenuMessageViewHolderListener contextMenuMessageViewHolderListener)
    {
        this.contextMenuMessageViewHolderListener = contextMenuMessageViewHolderListener;
    }

    /**
     * Image and text rows take showTranslationLinks, while audio and pick rows always get false.
     * Pick rows also get no context menu whatever crearMenuContextual says. Any view type not
     * listed falls through to a text holder. For example, IMAGE_RIGHT with links requested gives a
     * MessageImageViewHolder with translationLinks true, and AUDIO_LEFT gives one with false.
     */
    public static MessageViewHolder create(MessagesFragment messagesFragment, MessagesFragment.ViewType viewType, View itemView, boolean showTotalViews, boolean showTranslationLinks, boolean crearMenuContextual)
    {
        MessageViewHolder viewHolder = null;

        boolean translationLinks = false;

        if(viewType == MessagesFragment.ViewType.PICK)
        {
            // Each lambda forwards the tapped pick to PickViewHolderUtils together with the
            // fragment, which supplies the context for details, correct, bookie link and report.
            viewHolder = new MessagePickViewHolder(itemView, showTotalViews, false,
				messagesFragment.getChannelIsFree(),

				//Detalles del pick
				(view, pick) -> {
					PickViewHolderUtils.onPickDetailsClicked(messagesFragment, pick);
				},

				//Botón correct
				(view, pick) -> {
					PickViewHolderUtils.onPickCorrectClicked(messagesFragment, view, pick, null);
				},

				//Enlace del bookie
				(view, pick) -> {
					PickViewHolderUtils.onBookieAffiliationLinkClicked(messagesFragment, view, pick);
				},

				//Botón report
				(view, pick) -> {
					PickViewHolderUtils.onPickReportClicked(messagesFragment, view, pick);
				});
        }
        else if(viewType == MessagesFragment.ViewType.IMAGE_LEFT ||
        viewType == MessagesFragment.ViewType.IMAGE_RIGHT)
        {
            viewHolder = new MessageImageViewHolder(itemView, showTotalViews, crearMenuContextual);
            translationLinks = showTranslationLinks;
        }
        else if(viewType == MessagesFragment.ViewType.AUDIO_LEFT ||
        viewType == MessagesFragment.ViewType.AUDIO_RIGHT)
        {
            viewHolder = new MessageAudioViewHolder(itemView, showTotalViews, crearMenuContextual);
        }
        else
        {
            viewHolder = new MessageTextViewHolder(itemView, showTotalViews, crearMenuContextual);
            translationLinks = showTranslationLinks;
        }

        // Set after construction and before any bind, because bind reads the translation setting
        // and the translate call needs channelUid.
        viewHolder.channelUid = messagesFragment.getChannelUid();
        viewHolder.showTranslationLinks = translationLinks;
        viewHolder.translationLinks = translationLinks;

        return viewHolder;
    }

    public void bind(final Message message, boolean showUnreadMessages, long totalUnreadMessages)
    {
        final MessageViewHolder self = this;

        this.message = message;
        this.viewed = false;
        this.textTranslated = null;

        unreadMessagesLayout.setVisibility(showUnreadMessages ? View.VISIBLE : View.GONE);

        if(showUnreadMessages)
        {
            // The singular string is used only for exactly 1; otherwise the count fills the format
            // string, e.g. 5 gives the plural text formatted with 5.
            String text = totalUnreadMessages == 1 ?
                itemView.getResources().getString(R.string.message_view_holder_1_new_message) :

                String.format(itemView.getResources().getString(R.string.message_view_holder_n_new_messages),
                totalUnreadMessages);

            unreadMessagesText.setText(text);
        }

        // The count row shows only when the holder is set to show views and the message has a
        // non-null total.
        Integer totalViews = showTotalViews ?
            message.totalViews :
            null;

        if(totalViews != null)
        {
            messageViewsLayout.setVisibility(View.VISIBLE);
            messageViewsText.setText(totalViews.toString());
        }
        else
        {
            messageViewsLayout.setVisibility(View.GONE);
        }

        // Narrows the holder's setting for this message: links only when there is text and the
        // message and user locales both exist and differ, e.g. "es" to "en". A recycled holder
        // starts again from its setting with both links hidden.
        showTranslationLinks = translationLinks;
        translateLinkText.setVisibility(View.GONE);
        showOriginalLinkText.setVisibility(View.GONE);
        if(showTranslationLinks)
        {
            if(!StringUtils.isNullOrEmpty(this.message.textContent))
            {
                String source = message.locale;
                String target = MainActivity.getUserData().translations_locale;

                showTranslationLinks = !StringUtils.isNullOrEmpty(source) &&
                    !StringUtils.isNullOrEmpty(target) &&
                    !source.equals(target);
            }
            else
            {
                showTranslationLinks = false;
            }
        }

        // Resets the text to the original and, when links apply, shows the translate link, so a
        // recycled holder never keeps the previous message's translation on screen.
        showOriginalText();

        // Recreated on each bind and capturing this bind's message, so the callback's self.message
        // check can detect that the holder has been rebound.
        translateLinkText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Fetches the translation once, caches it in textTranslated and reuses it on later
                // taps. A failed fetch leaves the text unchanged, and so does a reply that arrives
                // after the holder was bound to another message.
                if(textTranslated == null)
                {
                    ChannelMessageTranslationApi.translate(channelUid, message,
                        new ChannelMessageTranslationApi.TranslationListener()
                    {
                        @Override
                        public void onComplete(boolean success, String text)
                        {
                            if(success && self.message == message)
                            {
                                textTranslated = text;
                                self.showTextTranslated();
                            }
                        }
                    });
                }
                else
                {
                    self.showTextTranslated();
                }
            }
        });

        showOriginalLinkText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                self.showOriginalText();
            }
        });
    }

    /**
     * A no-op before the first bind; after a report, later calls do nothing until bind resets
     * viewed.
     */
    public void setMessageViewed(String channelOwnerUid, String channelUid)
    {
        if(message != null &&
        !viewed)
        {
            FbMessage.setMessageViewed(channelOwnerUid, channelUid, message);
            viewed = true;
        }
    }

    /**
     * A null or empty text shows as an empty string. The link views are changed only when links
     * apply, so otherwise they stay hidden as bind left them.
     */
    private void showOriginalText()
    {
        if(contentText != null)
        {
            contentText.setText(StringUtils.isNullOrEmpty(message.textContent) ?
				StringUtils.empty() :
				message.textContent);

            if(showTranslationLinks)
            {
                translateLinkText.setVisibility(View.VISIBLE);
                showOriginalLinkText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the cached translation, or an empty string if there is none, and swaps which link is
     * visible when links apply.
     */
    private void showTextTranslated()
    {
        if(contentText != null)
        {
            contentText.setText(StringUtils.isNullOrEmpty(textTranslated) ?
				StringUtils.empty() :
				textTranslated);

            if(showTranslationLinks)
            {
                translateLinkText.setVisibility(View.GONE);
                showOriginalLinkText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; each call receives the message bound when the
     * menu opened.
     */
    public interface ContextMenuMessageViewHolderListener
    {
        void onMenuEliminarClicked(Message message);
        void onMenuEditarTextoClicked(Message message);
        void onMenuCopiarTextoClicked(Message message);
    }
}
