/*
 * Records push-to-talk voice clips from a touch on an image button. Pressing down checks the
 * record-audio permission and starts a MediaRecorder that writes AAC audio in an MPEG-4 temp file
 * in the cache dir. Lifting the finger stops it and, if stopping worked, hands the file to the
 * listener. The mediaRecorder field carries the running recording from startRecording to
 * stopRecording and is null when none is active.
 */
package lorvivik.ideappsolutions.com.ui.messages;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

import lorvivik.ideappsolutions.com.R;

public class AudioRecorder {

    /**
     * Request code passed with the permission request. The answer goes to the fragment's activity,
     * not to this class.
     */
    private static final int REQUEST_AUDIO_RECORDING_PERMISSION = 1;

    private Fragment fragment;
    private AudioRecorderListener audioRecorderListener;

    /**
     * Set by startRecording and cleared on both stop paths, so null means no recording is running.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Temp file of the latest recording, passed to the listener after a successful stop.
     */
    private File outputFile;

    public AudioRecorder(Fragment fragment, ImageButton audioImageButton, AudioRecorderListener audioRecorderListener) {
        this.fragment = fragment;
        this.audioRecorderListener = audioRecorderListener;

        audioImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onRecordButtonClicked(v, event);
                // Returning true consumes the whole gesture, so the button keeps getting events up
                // to ACTION_UP, and its normal click handling never runs.
                return true;
            }
        });
    }

    //region Audio recording

    private void onRecordButtonClicked(View view, MotionEvent event) {
        // Without the permission a touch only triggers the system request. After granting, the
        // user has to press again to record.
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_RECORDING_PERMISSION);
            return;
        }

        // Only down and up matter. Moves and any other actions are ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
                // The listener only hears about a stop that worked, so a failed or too-short clip
                // produces no callback.
                boolean stopped = stopRecording();
                if (stopped && audioRecorderListener != null) {
                    audioRecorderListener.onStopRecording(outputFile);
                }
                break;
        }
    }

    private void startRecording() {
        try {
            // MediaRecorder needs this order: source before output format, format before encoder,
            // then output file, prepare and start.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 128 * 1000 = 128000 bits per second.
            mediaRecorder.setAudioEncodingBitRate(128 * 1000);
            mediaRecorder.setAudioSamplingRate(44100);

            // createTempFile adds a generated part between "audio" and ".mp4", so each press gets
            // a new file in the cache dir.
            outputFile = File.createTempFile("audio", ".mp4", fragment.getContext().getCacheDir());

            mediaRecorder.setOutputFile(outputFile.getPath());

            mediaRecorder.prepare();
            mediaRecorder.start();

            Toast.makeText(fragment.getContext(), R.string.audio_recorder_recording, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    private boolean stopRecording() {
        if (mediaRecorder != null) {
            try {
                // stop throws when almost no audio was captured, as with a very short tap; that
                // path releases the recorder and returns false.
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;

                Toast.makeText(fragment.getContext(), R.string.audio_recorder_recording_ok, Toast.LENGTH_SHORT).show();

                return true;
            } catch (Exception e) {
                mediaRecorder.release();
                mediaRecorder = null;
                return false;
            }
        }
        // Reached when no recorder is running, for example an up with no earlier down.
        return false;
    }

    //endregion

    //region Interfaces

    public interface AudioRecorderListener {
        /**
         * Receives the finished MPEG-4 file from a successful recording.
         */
        void onStopRecording(File outputFile);
    }

    //endregion
}
