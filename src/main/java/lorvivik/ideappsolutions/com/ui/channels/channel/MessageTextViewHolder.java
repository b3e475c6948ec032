/*
 * Shows a plain text message: the base bind fills the text and the translation links, and then
 * this class writes the message time, formatted for the app's time zone.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.view.View;
import android.widget.TextView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Message;

public class MessageTextViewHolder extends MessageViewHolder
{
	private TextView timeText;

	public MessageTextViewHolder(final View itemView, boolean showTotalViews, boolean crearMenuContextual)
	{
		super(itemView, showTotalViews, crearMenuContextual);

		timeText = itemView.findViewById(R.id.time_text);
		// Must be set here for the base class's original and translated text swapping to reach a
		// view at all.
		contentText = itemView.findViewById(R.id.content_text);
	}

	public void bind(final Message message, boolean showUnreadMessages, long totalUnreadMessages)
    {
        super.bind(message, showUnreadMessages, totalUnreadMessages);

        timeText.setText(Fecha.toDateTimeMonth3String(message.time, App.getTimezoneId()));
    }
}
