/*
 * Lets the user edit a tipster search filter with a sport spinner and four seek bars, then hands
 * the filter to a listener on OK. newInstance stores the filter in a static field that every
 * instance shares, and the controls write straight into that object as they change. The sport list
 * loads asynchronously. The controls are filled from the filter only when that list returns, with
 * rellenandoDialogo raised so the listeners fired by the filling do not write back.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.SportApi;
import lorvivik.ideappsolutions.com.models.Sport;

public class TipsterSearchFilterDialog extends DialogFragment {

    /**
     * Static, so it outlives any one dialog; only newInstance sets it, together with inicializado.
     */
    private static TipsterSearchFilter searchFilter;
    private static boolean inicializado;
    private FrameLayout progressBar;
    private Spinner deporteSpinner;
    private TextView scoreText;
    private SeekBar scoreSeekBar;
    private TextView yieldText;
    private SeekBar yieldSeekBar;
    private TextView beneficioText;
    private SeekBar beneficioSeekBar;
    private SeekBar numeroPicksSeekBar;
    private TextView numeroPicksText;
    private ArrayList<String> sportsStrings;
    /**
     * Starts true so callbacks fired while the adapter and bars are first set up never overwrite
     * the filter; rellenarDialogo lowers it when done.
     */
    private boolean rellenandoDialogo = true;
    private OnOkButtonClickedListener onOkButtonClickedListener;
    private ArrayList<Sport> sports;
    /**
     * Shared by all four bars: any change copies every bar's progress into the filter, not only
     * the moved one, then refreshes the labels.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!rellenandoDialogo) {
                searchFilter.score = scoreSeekBar.getProgress();
                searchFilter.yield = yieldSeekBar.getProgress();
                searchFilter.beneficio = beneficioSeekBar.getProgress();
                searchFilter.numeroPicks = numeroPicksSeekBar.getProgress();
                actualizarLabels();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public void setOnOkButtonClickedListener(OnOkButtonClickedListener onOkButtonClickedListener) {
        this.onOkButtonClickedListener = onOkButtonClickedListener;
    }

    public static TipsterSearchFilterDialog newInstance(TipsterSearchFilter searchFilter) {
        TipsterSearchFilterDialog.searchFilter = searchFilter;
        inicializado = true;
        return new TipsterSearchFilterDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog created without newInstance having run in this process, such as one the
        // framework restores after the process was restarted, has no filter to show and closes
        // itself.
        if (!inicializado) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_tipster_search_filter, null);

        progressBar = layout.findViewById(R.id.progress_bar_layout);
        deporteSpinner = layout.findViewById(R.id.deporte_spinner);
        scoreText = layout.findViewById(R.id.score_text);
        scoreSeekBar = layout.findViewById(R.id.score_seek_bar);
        yieldText = layout.findViewById(R.id.yield_text);
        yieldSeekBar = layout.findViewById(R.id.yield_seek_bar);
        beneficioText = layout.findViewById(R.id.beneficio_text);
        beneficioSeekBar = layout.findViewById(R.id.beneficio_seek_bar);
        numeroPicksText = layout.findViewById(R.id.numero_picks_text);
        numeroPicksSeekBar = layout.findViewById(R.id.numero_picks_seek_bar);

        // Filling waits for the sport list because the spinner selection needs the sport names; it
        // runs after success and after failure alike.
        initDeporteSpinner((success, errorMessage) -> {
            progressBar.setVisibility(View.GONE);

            rellenarDialogo();
        });

        scoreSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        yieldSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        beneficioSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        numeroPicksSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Filtrar búsqueda")
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The listener gets the shared filter object itself; Cancel has no handler, so
                    // values already written by the controls stay in that object.
                    if (onOkButtonClickedListener != null)
                        try {
                            onOkButtonClickedListener.onOkButtonClicked(searchFilter);

                        } catch (Exception e) {
                        }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void rellenarDialogo() {
        try {
            rellenandoDialogo = true;

            int deporteIndex = searchFilter.sport != null ? sportsStrings.indexOf(searchFilter.sport.name) : 0;
            deporteSpinner.setSelection(deporteIndex >= 0 ? deporteIndex : 0);
            scoreSeekBar.setProgress(searchFilter.score);
            yieldSeekBar.setProgress(searchFilter.yield);
            beneficioSeekBar.setProgress(searchFilter.beneficio);
            numeroPicksSeekBar.setProgress(searchFilter.numeroPicks);
            actualizarLabels();

        } finally {
            // Reset even if filling throws, so the listeners are not left ignoring the user.
            rellenandoDialogo = false;
        }
    }

    /**
     * A value of 0 or less shows the bare label; otherwise the number is appended, e.g. score 7
     * gives "Score: 7" and yield 12 gives "Yield: 12%".
     */
    private void actualizarLabels() {
        //Score
        if (searchFilter.score > 0)
            scoreText.setText(String.format("Score: %d", searchFilter.score));
        else
            scoreText.setText("Score:");

        //Yield
        if (searchFilter.yield > 0)
            yieldText.setText(String.format("Yield: %d%%", searchFilter.yield));//Porcentaje
        else
            yieldText.setText("Yield:");

        //Beneficio
        if (searchFilter.beneficio > 0)
            beneficioText.setText(String.format("Beneficio: %d", searchFilter.beneficio));
        else
            beneficioText.setText("Beneficio:");

        //Número de picks
        if (searchFilter.numeroPicks > 0)
            numeroPicksText.setText(String.format("Número de picks: %d", searchFilter.numeroPicks));
        else
            numeroPicksText.setText("Número de picks:");
    }

    private void initDeporteSpinner(CompletionListener completionListener) {
        sportsStrings = new ArrayList<>();
        sportsStrings.add("Todos");

        ArrayAdapter<String> sportsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, sportsStrings);
        sportsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deporteSpinner.setAdapter(sportsAdapter);
        deporteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!rellenandoDialogo) {
                    // Position 0 is "Todos"; the others follow the order of sports.
                    searchFilter.sport = position > 0 ? sports.get(position - 1) : null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SportApi.list((success, results) -> {
            // The reply can arrive after the dialog was dismissed; nothing is shown then.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                return;
            }
            // On success, sports and the spinner names are filled from the same results in the
            // same order, which the position - 1 lookup in onItemSelected relies on.
            if (success) {
                sports = results;
                List<String> sportStrings = results.stream().map(s -> s.name).collect(Collectors.toList());

                sportsStrings.addAll(sportStrings);

                sportsAdapter.notifyDataSetChanged();

            } else {
                Toast.makeText(getContext(), "Error al obtener el listado de deportes.", Toast.LENGTH_LONG).show();
            }

            if (completionListener != null) {
                // Reports the outcome with a null message; the callback in onCreateDialog ignores
                // both arguments.
                completionListener.onComplete(success, null);
            }
        });
    }

    public interface OnOkButtonClickedListener {
        /**
         * Called on OK with the static filter instance, which already holds the control values.
         */
        void onOkButtonClicked(TipsterSearchFilter searchFilter);
    }
}
