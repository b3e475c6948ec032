/*
 * A channel screen for scheduled messages. The user taps the header to pick a publish date and
 * time, and new messages are stored under the channel's cron node in Firebase with that time as
 * their date. It overrides the hooks of ChannelFragment: header inflation, the Firebase reference,
 * the message date, validation before sending, and a post-send step. That post-send step POSTs the
 * schedule to the cron-messages API and then writes cronState back to the message node.
 * fechaNuevoMensaje reads date with no null check, so it depends on validarEnvioMensaje having
 * rejected a missing date first.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.database.DatabaseReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbChannel;
import lorvivik.ideappsolutions.com.framework.DateTimeSelector;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.ui.messages.MessagesFragment;

public class CronChannelFragment extends ChannelFragment
{
    /**
     * The scheduled publish time chosen in the header. It is null until the user picks one, and it
     * is kept between sends.
     */
    private Date date;

    private TextView dateText;

    public CronChannelFragment()
    {
        super();

        // This screen allows writing messages and the contextual menu, but has no chat.
        writeMessagesEnabled = true;
        contextualMenuEnabled = true;
        hasChat = false;
    }

    @Override
    protected View setupTopHeaderView() {
        // onViewCreated later finds this header by the id cron_time_header_layout and attaches the
        // date picker to it.
        return getLayoutInflater().inflate(R.layout.view_cron_time_header, null);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Vista top header
        View topHeaderView = view.findViewById(R.id.cron_time_header_layout);
        topHeaderView.setOnClickListener(topHeaderViewClickListener);

        // Texto de fecha y hora
        dateText = topHeaderView.findViewById(R.id.date_text);
    }

    @Override
    protected DatabaseReference firebaseMessagesReference() {
        // Mensajes con el nodo de tipo Cron
        return FbChannel.cronMessagesDatabaseReference(channelUid);
    }

    @Override
    protected long fechaNuevoMensaje(Long currentDate) {
        // Se parsea la fecha y hora seleccionada
        return Fecha.toMilliseconds(date);
    }

    @Override
    protected boolean validarEnvioMensaje()
    {
        if (date != null)
        {
            // Se chequea que la fecha y hora sea posterior a la actual
            Date now = new Date();
            // Date.after is strict, so a time equal to now is rejected as well as any past time.
            if (!date.after(now))
            {
                Toast.makeText(getContext(),
                        R.string.cron_channel_fragment_validation_datetime_gt,
                        Toast.LENGTH_LONG).show();
                
                return false;
            }
        }
        else
        {
            Toast.makeText(getContext(),
                    R.string.cron_channel_fragment_validation_datetime_required,
                    Toast.LENGTH_LONG).show();
            
            return false;
        }

        return true;
    }

    /**
     * Registers the schedule with the API. publishDate is sent as the decimal string of the
     * millisecond value, and serviceType is fixed at "1".
     */
    @Override
    protected void messageSent(final String messageUid,
                               final long publishDate,
                               final MessagesFragment.AsyncTaskCompletionListener listener)
    {
        // Petición (POST) a la API
        String url = App.buildApiUrl("cron-messages", null);

        HashMap<String, String> params = new HashMap<>();
        params.put("serviceUID", channelUid);
        params.put("serviceType", "1");
        params.put("messageUID", messageUid);
        params.put("publishDate", String.valueOf(publishDate));

        HttpAuth.post(url, params, new Http.HttpListener() {
            @Override
            public void onCompleted(boolean correcto, JSONObject respuesta)
            {
                // Actualización del nodo del mensaje en Firebase
                final String cronState;
                final Map<String, Object> values;
                // cronState is written to the message node on both outcomes: "sync" on success and
                // "async" on failure. This write happens even if the screen has been closed. Only
                // the toast depends on the lifecycle check. After either branch,
                // listener.onComplete receives the same success flag.
                DatabaseReference messageReference = firebaseMessagesReference().child(messageUid);

                if (correcto)
                {
                    cronState = "sync";

                    values = new HashMap<>();
                    values.put("cronState", cronState);

                    messageReference.updateChildren(values);
                }
                else
                {
                    cronState = "async";

                    values = new HashMap<>();
                    values.put("cronState", cronState);

                    messageReference.updateChildren(values);

                    // Se muestra un mensaje de error al guardar, si el usuario sigue en la pantalla
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                        Toast.makeText(getContext(), R.string.cron_channel_fragment_save_error,
                                Toast.LENGTH_LONG).show();
                }

                // Terminamos llamando al listener
                listener.onComplete(correcto);
            }
        });
    }

    /**
     * Opens DateTimeSelector in the app's time zone, starting from the current selection, which
     * may be null.
     */
    private View.OnClickListener topHeaderViewClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Timezone
            String timezoneId = App.getTimezoneId();

            // Dialog de selección de fecha y hora
            DateTimeSelector.show(v.getContext(), timezoneId, date,
                    new DateTimeSelector.DateTimeSelectorShowListener()
                    {
                        @Override
                        public void onCompleted(Date newDate)
                        {
                            // Stores the new date and formats the header text and the toast in the
                            // same time zone that was passed to the selector, so the shown time
                            // matches what the user picked.
                            CronChannelFragment.this.date = newDate;

                            // Se parsea los strings de fecha y hora para mostrarlos
                            String strDate = Fecha.toDateString(newDate, timezoneId);
                            String strTime = Fecha.toTimeString(newDate, timezoneId);

                            dateText.setText(String.format("%s %s", strDate, strTime));

                            // Se muestra un "toast" indicando las nuevas fecha y hora del Cron
                            Toast.makeText(getContext(),
                                    String.format(getString(R.string.cron_channel_fragment_datetime_info),
                                            strDate, strTime),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
    };
}
