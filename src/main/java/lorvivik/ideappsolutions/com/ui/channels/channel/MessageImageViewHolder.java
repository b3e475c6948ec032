/*
 * Shows an image message with an optional caption, adding to the base holder's binding. It sets
 * the time, shows or hides the caption, and loads the picture with Glide, centre-cropped. A tap on
 * the picture navigates to the image-view destination, passing the URI in a Bundle under "image".
 * The caption view is stored in the base class's contentText, so the base class's translate and
 * show-original links switch the caption text.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Message;

public class MessageImageViewHolder extends MessageViewHolder
{
	private TextView timeText;
	private ImageView contentImage;

	public MessageImageViewHolder(final View itemView, boolean mostrarTotalVisualizaciones, boolean mostrarMenuContextual)
	{
		super(itemView, mostrarTotalVisualizaciones, mostrarMenuContextual);

		timeText = itemView.findViewById(R.id.time_text);
		// Fills the inherited field rather than a local one; the base showOriginalText and
		// showTextTranslated skip all text work while it is null.
		contentText = itemView.findViewById(R.id.content_text);
		contentImage = itemView.findViewById(R.id.content_image);
	}

	public void bind(final Message message, boolean showUnreadMessages, long totalUnreadMessages)
    {
        super.bind(message, showUnreadMessages, totalUnreadMessages);

        timeText.setText(Fecha.toDateTimeMonth3String(message.time, App.getTimezoneId()));

		contentText.setText(message.textContent == null ?
			StringUtils.empty() :
			message.textContent);

		// Hides the caption row when the message has no text, so an image without a caption takes
		// up no space.
		contentText.setVisibility(StringUtils.isNullOrEmpty(message.textContent, true) ?
			View.GONE :
			View.VISIBLE);

		// With no image URI, a recycled holder's image and click target are cleared.
		if(!StringUtils.isNullOrEmpty(message.imageUri))
		{
			// A new listener is set on every bind, so a recycled holder always opens the URI of
			// the message bound now.
			contentImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Bundle args = new Bundle();
					args.putString("image", message.imageUri);

					NavController navController = Navigation.findNavController(view);
					navController.navigate(R.id.dest_image_view, args);
				}
			});


			// Glide is tied to the row's context, so the load follows that context's lifecycle.
			Glide.with(itemView.getContext()).
				load(message.imageUri).
				centerCrop().
				into(contentImage);
		}
		else
		{
			Glide.with(itemView.getContext()).clear(contentImage);
			contentImage.setOnClickListener(null);
		}
    }
}
