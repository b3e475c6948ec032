/*
 * A list row for an audio message, showing its time, its duration, play and pause buttons, a
 * loading spinner and a seek bar. Playback itself is owned by the listener: the row forwards play,
 * pause and seek requests, and the owner calls start, pause and stop to update the row. While
 * playing, updateProgress polls the listener's getProgress every 100 ms and moves the seek bar and
 * the time text. Dragging the seek bar pauses playback, and releasing it seeks to the new position
 * and resumes if audio was playing when the drag began.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Message;

public class MessageAudioViewHolder extends MessageViewHolder
{
    private MessageAudioViewHolderListener messageAudioViewHolderListener;

    private TextView timeText;
    private TextView durationText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    
    /**
     * playing is set by start and cleared by pause. movingSeekbar is true only during a touch
     * drag. playingWhenMovingSeekbar remembers whether to resume when the drag ends.
     */
    private boolean playing;
    private boolean movingSeekbar;
    private boolean playingWhenMovingSeekbar;

    /**
     * The seek bar's maximum is the message duration, so this position uses the same units as
     * message.duration.
     */
    public int getSeekbarProgress() {
        return seekBar.getProgress();
    }

    public void setMessageAudioViewHolderListener(MessageAudioViewHolderListener listener) {
        this.messageAudioViewHolderListener = listener;
    }

    public MessageAudioViewHolder(View itemView, boolean showTotalViews, boolean crearMenuContextual)
    {
        super(itemView, showTotalViews, crearMenuContextual);

        timeText = itemView.findViewById(R.id.time_text);
        durationText = itemView.findViewById(R.id.duration_text);
        playButton = itemView.findViewById(R.id.play_button);
        pauseButton = itemView.findViewById(R.id.pause_button);
        progressBar = itemView.findViewById(R.id.progress_bar);
        seekBar = itemView.findViewById(R.id.seek_bar);
        
        // Swaps the play button for the spinner until the owner calls start. Without a listener,
        // the click does nothing.
        playButton.setOnClickListener(v -> {
            if (messageAudioViewHolderListener != null)
            {
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                messageAudioViewHolderListener.onPlayButtonClicked(this, message);
            }
        });

        pauseButton.setOnClickListener(v -> {
            if (messageAudioViewHolderListener != null) {
                messageAudioViewHolderListener.onPauseButtonClicked(this, message);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Sin implementación
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Parar la reproducción si se está reproduciendo
                movingSeekbar = true;
                // The playing state is captured before the pause request, because the owner's
                // reaction may call pause() and clear playing.
                playingWhenMovingSeekbar = playing;

                if (playing && messageAudioViewHolderListener != null)
                {
                    messageAudioViewHolderListener.onPauseButtonClicked(
                            MessageAudioViewHolder.this, message);
                }
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Seguir la reproducción si se estaba reproduciendo
                movingSeekbar = false;

                if (playingWhenMovingSeekbar && messageAudioViewHolderListener != null)
                {
                    // The seek is sent before the play request, so playback resumes at the
                    // released position rather than the old one.
                    messageAudioViewHolderListener.onProgressChanged(
                            MessageAudioViewHolder.this, message, seekBar.getProgress());

                    playButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    messageAudioViewHolderListener.onPlayButtonClicked(
                            MessageAudioViewHolder.this, message);
                }
            }
        });
    }

    @Override
    public void bind(Message message, boolean showUnreadMessages,
                     long totalUnreadMessages)
    {
        // Invocar clase base
        super.bind(message, showUnreadMessages, totalUnreadMessages);

        // Time
        timeText.setText(Fecha.toDateTimeMonth3String(message.time, App.getTimezoneId()));

        // Duration
        durationText.setText(Fecha.toTimeMinSecString(message.duration, "UTC"));
        // Sharing units between the bar's maximum and getProgress lets the polled position be set
        // directly on the seek bar.
        seekBar.setMax(message.duration);
    }

    public void start()
    {
        progressBar.setVisibility(View.GONE);

        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);

        playing = true;

        // Starts the polling loop. The first poll runs one interval after start.
        seekBar.postDelayed(updateProgress, PROGRESS_UPDATE_INTERVAL);
    }

    public void pause()
    {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);

        playing = false;
    }

    public void stop()
    {
        pause();
        // Resets the thumb to the start. The time text keeps its last value until the next bind or
        // poll.
        seekBar.setProgress(0);
    }

    private static final int PROGRESS_UPDATE_INTERVAL = 100;

    private Runnable updateProgress = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable posts itself again only while a listener exists and playing is true, so
            // after pause the loop ends at its next tick.
            if (messageAudioViewHolderListener != null && playing)
            {
                int progress = messageAudioViewHolderListener.getProgress();

                // During a drag, polling continues but does not overwrite the bar or the text, so
                // the thumb follows the finger.
                if (!movingSeekbar)
                {
                    // While playing, the duration field shows the elapsed position in place of the
                    // total set in bind.
                    durationText.setText(Fecha.toTimeMinSecString(progress, "UTC"));
                    seekBar.setProgress(progress);
                }

                seekBar.postDelayed(updateProgress, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * The row's owner implements this. getProgress is polled for the current position, and the
     * other methods receive play, pause and seek requests from the row.
     */
    public interface MessageAudioViewHolderListener
    {
        void onPlayButtonClicked(MessageAudioViewHolder viewHolder, Message message);
        void onPauseButtonClicked(MessageAudioViewHolder viewHolder, Message message);
        void onProgressChanged(MessageAudioViewHolder viewHolder, Message message, int progress);
        int getProgress();
    }
}
