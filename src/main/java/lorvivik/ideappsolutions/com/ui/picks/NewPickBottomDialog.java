/*
 * Shows a bottom-sheet form for publishing a new betting pick. The form collects sport, type,
 * timing, channel, competition, event, selection, odds, stake, bookie, date, an argument and an
 * image, then sends them as a Pick2 through PickApi. Callers must create it with newInstance,
 * which stores the service and tipster sport in static fields that onCreate, onViewCreated, the
 * channel handler and validar all read or write. onViewCreated wires the views and loads sports,
 * channels and bookies asynchronously, and the selection handlers keep the chosen items in fields.
 * Pressing OK runs validar; if an image was picked, it is uploaded to Firebase Storage first and
 * its download URL is put on the pick before publicarPick sends it, notifies the listener and
 * closes the sheet on success.
 */
package lorvivik.ideappsolutions.com.ui.picks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Collectors;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.BookieApi;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.PickApi;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.DateTimeSelector;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Bookie;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.models.Pick2;
import lorvivik.ideappsolutions.com.models.Sport;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;
import lorvivik.ideappsolutions.com.ui.sports.SportSpinnerAdapter;

public class NewPickBottomDialog extends BottomSheetDialogFragment {
    /**
     * Request code passed to startActivityForResult by the image picker handler and matched in
     * onActivityResult; results with any other code are ignored there.
     */
    private static final int REQUEST_CODE_IMAGE_PICKER = 1;

    /**
     * Static, so it is shared by every instance and outlives a single fragment; newInstance sets
     * it to true, and onCreate dismisses the sheet while it is still false.
     */
    private static boolean inicializado = false;
    /**
     * Static service id written into the pick; null means the user must choose a channel, and
     * choosing one overwrites this value with the channel id.
     */
    private static Integer serviceId;
    /**
     * Static sport id used to preselect the sport spinner once the sports have loaded.
     */
    private static int tipsterSportId;
    private NestedScrollView scrollView;
    private Spinner sportSpinner;
    private RadioButton simpleRadioButton;
    private RadioButton preRadioButton;
    /**
     * Rows read by the sport selection handler by position; initSportSpinner replaces this with a
     * new list.
     */
    private ArrayList<Sport> sports = new ArrayList<>();
    private ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Channel names shown in the spinner, appended in the same order as channels so one spinner
     * position indexes both lists.
     */
    private ArrayList<String> channelsStrings;
    private Spinner channelSpinner;
    private EditText competitionEditText;
    private EditText eventEditText;
    private EditText pickEditText;
    private EditText oddsEditText;
    private TextView stakeText;
    private SeekBar stakeSeekBar;
    private Spinner bookieSpinner;
    private ArrayList<Bookie> bookies = new ArrayList<>();
    /**
     * Bookie names shown in the spinner, appended in the same order as bookies so one spinner
     * position indexes both lists.
     */
    private ArrayList<String> bookiesStrings;
    private FrameLayout dateLayout;
    private FrameLayout dateOverlayLayout;
    private EditText dateText;
    /**
     * Chosen event date; it stays null until the date selector completes, and validar rejects null
     * for pre-match picks.
     */
    private Date date;
    private EditText argumentText;
    private View addImageLayout;
    private ImageView image;
    private View eliminarImagenText;
    /**
     * Decoded image picked by the user; null means no image, which validar rejects for non-premium
     * users.
     */
    private Bitmap bmp;

    private ProgressDialog progressDialog;

    private Sport sport;
    /**
     * Both stay NONE until a radio button or inicializarValoresPorDefecto sets them; validar
     * rejects NONE.
     */
    private Tipo tipo = Tipo.NONE;
    private Momento momento = Momento.NONE;
    private Channel channel;
    private Bookie bookie;

    private OnOkButtonClickedListener onOkButtonClickedListener;

    /**
     * Shared by all four radio buttons: the type buttons set tipo and the moment buttons set
     * momento, chosen by view id.
     */
    private View.OnClickListener onRadioButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Is the button now checked?
            boolean checked = ((RadioButton) view).isChecked();

            // Check which radio button was clicked
            if (checked) {
                int id = view.getId();
                if (id == R.id.simple_radio_button) {
                    tipo = Tipo.SIMPLE;
                } else if (id == R.id.combinada_radio_button) {
                    tipo = Tipo.COMBINADA;
                } else if (id == R.id.live_radio_button) {
                    momento = Momento.LIVE;
                } else if (id == R.id.pre_radio_button) {
                    momento = Momento.PRE;
                }
            }
            // Runs after every click, checked or not, so the date field hides for live picks and
            // reappears for pre-match ones.
            dateLayout.setVisibility(momento == Momento.LIVE ? View.GONE : View.VISIBLE);
        }
    };

    private SeekBar.OnSeekBarChangeListener stakeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 shows only the label; otherwise the stake is appended with two decimals,
            // e.g. progress 6 shows stake 1.5.
            if (progress > 0) {
                stakeText.setText(String.format("%s: %s", NewPickBottomDialog.this.getString(R.string.new_pick_bottom_dialog_stake), Numero.format(getStake(progress), 2)));
            } else {
                stakeText.setText(R.string.new_pick_bottom_dialog_stake);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private View.OnClickListener onDateOverlayLayoutClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The same timezone is used to show the picked date here and, in validar, to format it
            // for the pick, so the text the user sees matches what is sent.
            final String timezoneId = App.getTimezoneId();
            // The current date is passed so the selector can start from the previous choice; it is
            // null on first use.
            DateTimeSelector.show(v.getContext(), timezoneId, NewPickBottomDialog.this.date, new DateTimeSelector.DateTimeSelectorShowListener() {
                @Override
                public void onCompleted(Date date) {
                    NewPickBottomDialog.this.date = date;
                    dateText.setText(String.format("%s %s", Fecha.toDateString(date, timezoneId), Fecha.toTimeString(date, timezoneId)));
                    // Moves focus to the argument field once a date is chosen.
                    argumentText.requestFocus();
                }
            });
        }
    };

    private View.OnClickListener onImageLayoutClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ACTION_GET_CONTENT with an image MIME type, wrapped in a chooser; the result arrives
            // in onActivityResult under REQUEST_CODE_IMAGE_PICKER.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, NewPickBottomDialog.this.getString(R.string.new_pick_bottom_dialog_select_image)), REQUEST_CODE_IMAGE_PICKER);
        }
    };

    private View.OnClickListener onEliminarImagenTextClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing bmp is what removes the image from the pick; the visibility changes only
            // restore the add-image prompt.
            bmp = null;
            image.setVisibility(View.GONE);
            eliminarImagenText.setVisibility(View.GONE);
            addImageLayout.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener onOkButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final NewPickBottomDialog dialog = NewPickBottomDialog.this;

            // When validation fails, only a message box is shown and nothing is sent.
            NewPickBottomDialog.ValidarResult validarResult = validar();
            if (validarResult.ok) {

                // The progress dialog is kept on the fragment because publicarPick,
                // errorAlPublicarPick and the upload failure handler each dismiss it later.
                dialog.progressDialog = ProgressDialog.newInstance(NewPickBottomDialog.this.getString(R.string.new_pick_bottom_dialog_progress_title), NewPickBottomDialog.this.getString(R.string.new_pick_bottom_dialog_progress_message));
                dialog.progressDialog.show(NewPickBottomDialog.this.getChildFragmentManager(), null);

                final Pick2 pick = validarResult.pick;
                if (dialog.bmp != null) {
                    // The current time in milliseconds names the file, giving a path such as
                    // users/<uid>/picksImages/<millis>.jpg under the signed-in user's folder.
                    Long timestamp = Fecha.systemTimeMillis();
                    String baseDir = String.format("users/%s/picksImages/", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    final StorageReference imageRef = storage.getReference().child(baseDir + String.valueOf(timestamp) + ".jpg");

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as JPEG at quality 90, whatever format it was
                    // picked in, and the bytes are uploaded in one call.
                    dialog.bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] data = baos.toByteArray();

                    // The failure listener closes the progress dialog and shows a toast without
                    // publishing, so the sheet stays open for another try.
                    StorageTask<UploadTask.TaskSnapshot> uploadTask = imageRef.putBytes(data)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    dialog.progressDialog.dismissAllowingStateLoss();
                                    Toast.makeText(getContext(), R.string.new_pick_bottom_dialog_upload_image_error, Toast.LENGTH_LONG).show();
                                }
                            });

                    // After the upload succeeds, a second request fetches the download URL; only
                    // when that succeeds is the URL written to pick.image and the pick published,
                    // otherwise the generic save error is shown.
                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            Task<Uri> uriTask = imageRef.getDownloadUrl();
                            uriTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    if (task.isSuccessful()) {
                                        Uri downloadUri = task.getResult();
                                        String imageUrl = downloadUri.toString();
                                        pick.image = imageUrl;

                                        publicarPick(pick);
                                    } else {
                                        errorAlPublicarPick();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Without an image the pick is published straight away.
                    publicarPick(pick);
                }

            } else {
                MsgBox.showString(dialog.getContext(), null, validarResult.mensaje);
            }
        }
    };

    /**
     * The listener is called after the pick is accepted, just before the sheet closes.
     */
    public void setOnOkButtonClickedListener(final OnOkButtonClickedListener listener) {
        onOkButtonClickedListener = listener;
    }

    /**
     * Values go into static fields rather than fragment arguments, and inicializado is set so
     * onCreate lets the sheet stay open.
     */
    public static NewPickBottomDialog newInstance(Integer serviceId, int tipsterSportId) {
        NewPickBottomDialog.serviceId = serviceId;
        NewPickBottomDialog.tipsterSportId = tipsterSportId;
        NewPickBottomDialog.inicializado = true;
        return new NewPickBottomDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment is created while inicializado is still false in this process, for
        // example when the system restores it after the process was recreated, the sheet closes
        // itself.
        if (!inicializado) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_dialog_new_pick, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The sheet is forced to fully expanded each time it is shown, so the long form does not
        // open in the collapsed peek state.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sportSpinner = view.findViewById(R.id.deporte_spinner);
        // Runs when the sports have loaded: it picks the sport whose id equals tipsterSportId and
        // falls back to the first row when none matches, e.g. id 7 found at index 3 selects row 3.
        initSportSpinner((success, resultado) -> {
            sport = sports.stream().filter(s -> s.id == tipsterSportId).findFirst().orElse(null);
            int position = sport != null ? sports.indexOf(sport) : 0;
            sportSpinner.setSelection(position >= 0 ? position : 0);
        });

        scrollView = view.findViewById(R.id.scroll_view);

        simpleRadioButton = view.findViewById(R.id.simple_radio_button);
        simpleRadioButton.setOnClickListener(onRadioButtonClicked);

        RadioButton combinadaRadioButton = view.findViewById(R.id.combinada_radio_button);
        combinadaRadioButton.setOnClickListener(onRadioButtonClicked);

        preRadioButton = view.findViewById(R.id.pre_radio_button);
        preRadioButton.setOnClickListener(onRadioButtonClicked);

        RadioButton liveRadioButton = view.findViewById(R.id.live_radio_button);
        liveRadioButton.setOnClickListener(onRadioButtonClicked);

        channelSpinner = view.findViewById(R.id.channel_spinner);
        // The channel spinner is shown and loaded only when no service id was given.
        channelSpinner.setVisibility(serviceId == null ? View.VISIBLE : View.GONE);
        if (serviceId == null) {
            initChannelSpinner((success, resultado) -> {
            });
        }

        competitionEditText = view.findViewById(R.id.competition_text);
        eventEditText = view.findViewById(R.id.event_text);
        pickEditText = view.findViewById(R.id.pick_text);
        oddsEditText = view.findViewById(R.id.odds_text);
        stakeText = view.findViewById(R.id.stake_text);
        stakeSeekBar = view.findViewById(R.id.stake_seekbar);
        stakeSeekBar.setOnSeekBarChangeListener(stakeSeekBarChangeListener);

        bookieSpinner = view.findViewById(R.id.bookie_spinner);
        initBookieSpinner((success, resultado) -> {
        });

        dateLayout = view.findViewById(R.id.date_layout);
        dateOverlayLayout = view.findViewById(R.id.date_overlay_layout);
        dateText = view.findViewById(R.id.date_text);
        dateOverlayLayout.setOnClickListener(onDateOverlayLayoutClicked);
        argumentText = view.findViewById(R.id.argument_text);

        addImageLayout = view.findViewById(R.id.add_image_layout);
        addImageLayout.setOnClickListener(onImageLayoutClicked);
        image = view.findViewById(R.id.image);
        eliminarImagenText = view.findViewById(R.id.eliminar_imagen_text);
        eliminarImagenText.setOnClickListener(onEliminarImagenTextClicked);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(onOkButtonClicked);

        // Called last because it touches the radio buttons and seek bar found above.
        inicializarValoresPorDefecto();
    }

    private void inicializarValoresPorDefecto() {
        // Setting checked in code does not fire the click listener, so tipo and momento are
        // assigned here as well.
        simpleRadioButton.setChecked(true);
        tipo = Tipo.SIMPLE;

        preRadioButton.setChecked(true);
        momento = Momento.PRE;

        // Starts the stake at 1, which is seek bar progress 4.
        setStake(1);
    }

    private void initSportSpinner(final CompletionListener listener) {
        // The sports field gets a fresh list before the adapter is built, and the selection
        // handler reads the field by position, so it relies on the adapter's rows matching that
        // list.
        sports = new ArrayList<>();

        SportSpinnerAdapter dataAdapter = new SportSpinnerAdapter(getContext(), sports);
        // fillSports receives the caller's listener, which onViewCreated uses to preselect the
        // tipster's sport.
        dataAdapter.fillSports(null, listener);

        sportSpinner.setAdapter(dataAdapter);

        sportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {
                sport = sports.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // The seek bar moves in quarter-stake steps.
    void setStake(float stake) {
        // Inverse of getStake: the stake times four, truncated, e.g. 2.5 gives progress 10; zero
        // or a negative stake gives 0.
        int progress = 0;
        if (stake > 0) {
            progress = (int) (stake * 4);
        }
        stakeSeekBar.setProgress(progress);
    }

    private void initChannelSpinner(final CompletionListener listener) {
        channelsStrings = new ArrayList<>();

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, channelsStrings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        channelSpinner.setAdapter(dataAdapter);

        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check skips positions that have no matching loaded channel.
                if (position < channels.size()) {
                    channel = channels.get(position);
                    // Overwrites the static service id, so the chosen channel's id is what validar
                    // stores in pick.service.
                    NewPickBottomDialog.serviceId = channel.id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Loads the user's channels asynchronously; on failure or a null result the spinner stays
        // empty.
        FbUser.getUserChannels((success, resultado) -> {
            if (success && resultado != null) {
                channels.clear();
                channels.addAll(resultado);

                Iterator<String> i = channels.stream().map(t -> t.name).collect(Collectors.toList()).iterator();
                while (i.hasNext()) {
                    channelsStrings.add(i.next());
                }

                dataAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initBookieSpinner(final CompletionListener listener) {
        bookiesStrings = new ArrayList<>();

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, bookiesStrings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bookieSpinner.setAdapter(dataAdapter);

        bookieSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < bookies.size()) {
                    bookie = bookies.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Bookies are loaded for the current tipster; on failure the list stays empty, and validar
        // then keeps asking for a bookie.
        BookieApi.list(MainActivity.getUserData().tipsterId, (success, resultado) -> {
            if (success) {
                bookies.clear();
                bookies.addAll(resultado);
                Iterator<String> i = bookies.stream().map(t -> t.name).collect(Collectors.toList()).iterator();
                while (i.hasNext()) {
                    bookiesStrings.add(i.next());
                }

                dataAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Any exception while opening or decoding the image is caught and dropped.
        try {
            // Results for other request codes, and results without data, are ignored, as are
            // results that are not RESULT_OK.
            if (requestCode == REQUEST_CODE_IMAGE_PICKER && returnedIntent != null) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = returnedIntent.getData();
                    // The stream is closed by try-with-resources once decoding finishes.
                    try (InputStream imageStream = getContext().getContentResolver().openInputStream(imageUri)) {
                        bmp = BitmapFactory.decodeStream(imageStream);
                    }

                    image.setImageBitmap(bmp);
                    addImageLayout.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    eliminarImagenText.setVisibility(View.VISIBLE);
                    // The scroll is posted with a 100 ms delay so it runs after the newly shown
                    // image has been laid out, which brings the image into view at the bottom.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks the form in a fixed order and keeps only the first failing rule's message; when no
     * rule fails, it builds the Pick2 from the fields.
     */
    private ValidarResult validar() {
        ValidarResult result = new ValidarResult();

        Date now = new Date();

        String competition = competitionEditText.getText().toString().trim();
        String event = eventEditText.getText().toString().trim();
        String pick = pickEditText.getText().toString().trim();
        String odds = oddsEditText.getText().toString().trim();
        float stake = getStake(stakeSeekBar.getProgress());
        // Stake in hundredths, e.g. progress 1 gives stake 0.25 and stakeValue 25, the minimum;
        // progress 40 gives 10 and 1000, the maximum.
        int stakeValue = Math.round(stake * 100);
        float oddsValue = 0;
        try {
            // Accepts a comma as the decimal separator, so 1,85 becomes 1.85; unparsable text
            // leaves 0, which the odds rule below rejects.
            oddsValue = Float.parseFloat(odds.replace(',', '.'));
        } catch (Exception ex) {
        }

        if (sport == null) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_sport_required);
        }
        else if (tipo == Tipo.NONE) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_type_required);
        }
        else if (momento == Momento.NONE) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_moment_required);
        }
        else if (StringUtils.isNullOrEmpty(competition)) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_competition_required);
        }
        else if (StringUtils.isNullOrEmpty(event)) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_event_required);
        }
        else if (StringUtils.isNullOrEmpty(pick)) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_pick_required);
        }
        else if (StringUtils.isNullOrEmpty(odds)) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_odds_required);
        }
        else if (oddsValue <= 1f) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_odds_gt);
        }
        else if (oddsValue >= 1000f) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_odds_lt);
        }
        else if (stakeValue < 25 || stakeValue > 1000) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_stake_between);
        }
        else if (bookie == null) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_bookie_required);
        }
        else if (momento != Momento.LIVE && date == null) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_date_required);
        }
        else if (momento != Momento.LIVE && !MainActivity.getUserData().isPublishPastPicksEnabled && !date.after(now)) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_date_gt);
        }
        else if (!MainActivity.getUserData().isPremium && bmp == null) {
            result.mensaje = getString(R.string.new_pick_bottom_dialog_validation_image_required);
        }

        result.ok = result.mensaje == null;

        if (result.ok) {
            result.pick = new Pick2();
            result.pick.service = serviceId;
            result.pick.sport = sport.id;

            // Enum ordinals are sent as the values, so SIMPLE is 1, COMBINADA 2, PRE 1 and LIVE 2;
            // reordering the enums changes what is sent.
            result.pick.type = tipo.ordinal();
            result.pick.time = momento.ordinal();

            result.pick.competition = competition;
            result.pick.event = event;

            result.pick.pick = pick;
            result.pick.odds = oddsValue;
            result.pick.stake = stake;

            result.pick.argument = argumentText.getText().toString().trim();
            result.pick.bookie = bookie.id;

            // A date set before switching to live is still sent with the pick.
            if (date != null) {
                result.pick.date = Fecha.toDateTimeISOString(date, App.getTimezoneId());
            }
        }

        return result;
    }

    private void publicarPick(final Pick2 pick) {
        PickApi.create(pick, (success, resultado) -> {
            // The callback may arrive after the fragment is gone, so the UI work runs only while
            // the lifecycle is at least CREATED.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                progressDialog.dismissAllowingStateLoss();

                if (success) {
                    if (onOkButtonClickedListener != null) {
                        onOkButtonClickedListener.onOkButtonClicked();
                    }
                    dismissAllowingStateLoss();
                } else if (resultado != null) {
                    MsgBox.showString(getContext(), null, resultado);
                } else {
                    errorAlPublicarPick();
                }
            }
        });
    }

    /**
     * Shared failure path: closes the progress dialog and shows the save error while leaving the
     * sheet open.
     */
    private void errorAlPublicarPick() {
        progressDialog.dismissAllowingStateLoss();
        Toast.makeText(getContext(), R.string.new_pick_bottom_dialog_save_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts seek bar progress to a stake in quarter steps, e.g. progress 6 gives 1.5; zero or
     * negative progress gives 0.
     */
    float getStake(int progress) {
        float stake = 0;
        if (progress > 0) {
            stake = progress / 4f;
        }
        return stake;
    }

    /**
     * Outcome of validar: ok is true only when mensaje is null, and pick is filled only in that
     * case.
     */
    private class ValidarResult {
        public boolean ok;
        public String mensaje;
        public Pick2 pick;
    }

    /**
     * NONE is first, so the ordinal of each real choice starts at 1.
     */
    private enum Tipo {
        NONE,
        SIMPLE,
        COMBINADA
    }

    private enum Momento {
        NONE,
        PRE,
        LIVE
    }

    /**
     * Implemented by callers that need to react after a pick has been published.
     */
    public interface OnOkButtonClickedListener {
        void onOkButtonClicked();
    }
}
