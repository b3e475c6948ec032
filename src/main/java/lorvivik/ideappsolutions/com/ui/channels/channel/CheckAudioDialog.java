/*
 * Lets the user review a recorded audio file before it is sent. The file can be played and
 * scrubbed with a seek bar; on OK it is uploaded to Firebase Storage, and the download URL, upload
 * time and duration are passed to the listener. The file and the storage path live in static
 * fields set by newInstance, not in arguments, and an instance created without newInstance
 * dismisses itself. The flow ends through onStoreMessageCompleted: true closes both dialogs, while
 * false shows an error and keeps the review dialog open. Every dismissal releases the MediaPlayer
 * and reports to the listener whether the message was stored.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class CheckAudioDialog extends DialogFragment {

    /**
     * Milliseconds between updateProgress runs while audio is playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 100;

    /**
     * onStoreMessage gets the download URL, the upload time in ms (also used in the file name) and
     * the duration in ms. onClosed gets true only after onStoreMessageCompleted(true).
     */
    public interface CheckAudioDialogListener {
        void onStoreMessage(String recordingFileUrl, long messageDate, int duration);

        void onClosed(boolean dialogOk);
    }

    /**
     * These are static, so every instance shares them, and each newInstance call overwrites them.
     */
    private static String audiosStoragePath;
    private static File audioFile;
    private static boolean inicializado;

    private TextView durationText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Duration in ms read from the file's metadata. It is also the seek bar maximum and the value
     * sent to the listener.
     */
    private int audioDuration;
    private boolean playing;

    private MediaPlayer mediaPlayer;
    private CheckAudioDialogListener listener;
    private ProgressDialog progressDialog;
    private boolean dialogOk = false;
    private boolean movingSeekbar;
    /**
     * Records whether audio was playing when a drag began, so playback can resume from the dragged
     * point.
     */
    private boolean playingWhenMovingSeekbar;

    public void setCheckAudioDialogListener(CheckAudioDialogListener listener) {
        this.listener = listener;
    }

    public static CheckAudioDialog newInstance(String storagePath, File file) {
        audiosStoragePath = storagePath;
        audioFile = file;
        inicializado = true;
        return new CheckAudioDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Si los datos estaticos no se han inicializado con newInstance,
        // se cierra el dialogo.
        if (!inicializado) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        View contentView = requireActivity().getLayoutInflater().inflate(
                R.layout.dialog_check_audio, null);

        durationText = contentView.findViewById(R.id.duration_text);
        playButton = contentView.findViewById(R.id.play_button);
        pauseButton = contentView.findViewById(R.id.pause_button);
        seekBar = contentView.findViewById(R.id.seek_bar);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.check_audio_dialog_title)
                .setView(contentView)
                .setPositiveButton(R.string.check_audio_dialog_ok, null)
                .setNegativeButton(R.string.general_cancel, null)
                .create();

        // The positive button's listener is replaced after the dialog is shown, so a click starts
        // the upload instead of closing the dialog at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(view -> onOkButtonClicked());
            }
        });

        playButton.setOnClickListener(view -> playAudio());
        pauseButton.setOnClickListener(view -> pauseAudio());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing for the drag sets playing to false, which stops updateProgress from
                // moving the thumb while it is held.
                movingSeekbar = true;
                playingWhenMovingSeekbar = playing;
                if (playing) {
                    pauseAudio();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                movingSeekbar = false;
                // Resumes only if audio was playing before the drag. Otherwise the thumb simply
                // keeps its new position, and the next playAudio starts from there through the
                // prepared listener.
                if (playingWhenMovingSeekbar) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    playAudio();
                }
            }
        });

        // A dialog restored without newInstance has no audio file; it is closing (see onCreate).
        if (inicializado) {
            initMediaPlayer();
        }

        // Created here and shown as a child dialog when OK is pressed.
        progressDialog = ProgressDialog.newInstance(
                getString(R.string.check_audio_dialog_progress_title),
                getString(R.string.check_audio_dialog_progress_message));
        return dialog;
    }

    private void onOkButtonClicked() {
        // Shown before the upload. The failure paths and a successful store dismiss it.
        progressDialog.show(getChildFragmentManager(), null);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            errorAlSubirAudio();

        } else {
            // One timestamp names the uploaded file, <storage path><time>.mp4, and is sent as the
            // message date.
            final long time = Fecha.systemTimeMillis();
            final StorageReference audioRef =
                    FirebaseStorage.getInstance().getReference().child(audiosStoragePath + time + ".mp4");
            // Two requests run in order: the upload, then the download URL. storeMessage is called
            // only if both succeed, and either failure shows the upload error.
            audioRef.putFile(Uri.fromFile(audioFile))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            errorAlSubirAudio();
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            audioRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    if (task.isSuccessful()) {
                                        // Se ha subido el audio, guardar mensaje
                                        String audioUrl = task.getResult().toString();
                                        storeMessage(audioUrl, time);
                                    } else {
                                        errorAlSubirAudio();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    private void storeMessage(String audioUrl, long messageDate) {
        if (listener != null) {
            listener.onStoreMessage(audioUrl, messageDate, audioDuration);
        }
    }

    /**
     * Called from outside once the message has been stored. On success, dialogOk is set before
     * dismissing so onDismiss reports true, and the state-loss-tolerant dismissals also work after
     * state has been saved.
     */
    public void onStoreMessageCompleted(boolean ok) {
        if (ok) {
            dialogOk = true;
            progressDialog.dismissAllowingStateLoss();
            dismissAllowingStateLoss();
        } else {
            errorAlEnviarMensaje();
        }
    }

    private void errorAlSubirAudio() {
        // A failure answered after the dialog closed shows nothing.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return;
        progressDialog.dismissAllowingStateLoss();
        App.showToast(getContext(), R.string.check_audio_dialog_upload_audio_error);
    }

    private void errorAlEnviarMensaje() {
        // A failure answered after the dialog closed shows nothing.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return;
        progressDialog.dismissAllowingStateLoss();
        App.showToast(getContext(), R.string.check_audio_dialog_send_message_error);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The player goes with the dialog, so playback stops and its native resources are freed.
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (listener != null) {
            // Runs on every dismissal, passing false after a cancel or any failure.
            listener.onClosed(dialogOk);
        }
    }

    public void initMediaPlayer() {
        // Obtener duracion del audio
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Duration is read from the file's metadata in ms. For example, a value of 65000 becomes
        // the seek bar maximum, so every progress value is a position in ms.
        mediaMetadataRetriever.setDataSource(getContext(), Uri.parse(audioFile.toString()));
        String duration = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        // parseInt throws if the metadata holds no duration value.
        audioDuration = Integer.parseInt(duration);

        durationText.setText(Fecha.toTimeMinSecString(audioDuration, "UTC"));
        seekBar.setMax(audioDuration);

        mediaPlayer = new MediaPlayer();
        // Playback starts only once asynchronous preparation finishes, and from the seek bar's
        // current position, so a paused or dragged position is kept.
        mediaPlayer.setOnPreparedListener(player -> {
            player.seekTo(seekBar.getProgress());
            player.start();
        });
        // When the file ends, the buttons, the player and the thumb are reset, so the next play
        // starts from 0.
        mediaPlayer.setOnCompletionListener(player -> {
            stopAudio();
        });
    }

    /**
     * Every play rebuilds the player from the file: stop, reset, set the source, then prepare
     * asynchronously. This path serves both the first play and resuming after a pause. If any step
     * throws, the buttons and the playing flag stay unchanged.
     */
    public void playAudio() {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getContext(), Uri.parse(audioFile.toString()));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // The file cannot be played, so the dialog stays in its stopped state.
            return;
        }

        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        playing = true;

        // Progress polling starts here and ends by itself once playing becomes false.
        seekBar.postDelayed(updateProgress, PROGRESS_UPDATE_INTERVAL);
    }

    public void pauseAudio() {
        mediaPlayer.pause();
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        playing = false;
    }

    /**
     * Leaves the player reset to idle and the thumb at 0; playAudio sets the data source again
     * before the next start.
     */
    public void stopAudio() {
        pauseAudio();
        mediaPlayer.stop();
        mediaPlayer.reset();
        seekBar.setProgress(0);
    }

    /**
     * While playing, copies the player position into the time text and the seek bar, then posts
     * itself again. The first run after playing becomes false ends the loop.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                int progress = mediaPlayer.getCurrentPosition();
                // During a drag the text and the thumb are left alone, but polling goes on.
                if (!movingSeekbar) {
                    durationText.setText(Fecha.toTimeMinSecString(progress, "UTC"));
                    seekBar.setProgress(progress);
                }
                seekBar.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

}
