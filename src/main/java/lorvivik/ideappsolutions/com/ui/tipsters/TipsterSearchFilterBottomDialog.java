/*
 * A bottom sheet that edits a TipsterSearchFilter in place and hands the same object to the OK
 * listener. newInstance stores the tipster type and filter in static fields, which the new
 * instance then reads. onViewCreated starts two asynchronous spinner loads (sports and premium
 * types), both reporting to asyncTaskCompleted. When both have succeeded, rellenarDialogo copies
 * the filter into the controls and hides the progress overlay; the first failure shows a message
 * that closes the sheet. After that, spinner and seek bar listeners write every user change
 * straight back into the filter.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.TipsterApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Sport;
import lorvivik.ideappsolutions.com.models.TipsterPremiumType;
import lorvivik.ideappsolutions.com.ui.sports.SportSpinnerAdapter;
import lorvivik.ideappsolutions.com.ui.tipsterpremiumtypes.TipsterPremiumTypeSpinnerAdapter;

public class TipsterSearchFilterBottomDialog extends BottomSheetDialogFragment {

    /**
     * Equals the number of init calls in onViewCreated that report to asyncTaskCompleted; adding
     * another asynchronous load without raising it would let rellenarDialogo run before that load
     * finishes.
     */
    private static final int TASK_COUNT = 2;

    /**
     * Static, so it is assigned by newInstance before the constructor runs and is shared by every
     * instance of this class.
     */
    private static TipsterApi.TipsterType tipsterType;
    private static TipsterSearchFilter searchFilter;
    private ArrayList<Sport> sports = new ArrayList<>();
    private ArrayList<TipsterPremiumType> tipsterPremiumTypes = new ArrayList<>();

    private TextView tipsterPremiumTypeTextView;
    private Spinner tipsterPremiumTypeSpinner;
    private Spinner deporteSpinner;
    private TextView scoreText;
    private SeekBar scoreSeekBar;
    private TextView yieldText;
    private SeekBar yieldSeekBar;
    private TextView beneficioText;
    private SeekBar beneficioSeekBar;
    private TextView numeroPicksText;
    private SeekBar numeroPicksSeekBar;
    private FrameLayout progressBar;

    private OnOkButtonClickedListener onOkButtonClickedListener;
    /**
     * Reset to TASK_COUNT in onViewCreated and counted down once per completion that passes the
     * FragmentUtils.isSafe check.
     */
    private int pendingTasks;
    /**
     * Once set, later completions are ignored, so only one error message appears and the controls
     * are never filled.
     */
    private boolean loadDataError;
    // While true, spinner and seek bar listeners do not write back to the filter
    private boolean rellenandoDialogo = true;

    public TipsterSearchFilterBottomDialog() {
    }

    public interface OnOkButtonClickedListener {
        void onOkButtonClicked(TipsterSearchFilter tipsterSearchFilter);
    }

    public void setOnOkButtonClickedListener(OnOkButtonClickedListener onOkButtonClickedListener) {
        this.onOkButtonClickedListener = onOkButtonClickedListener;
    }

    /**
     * Call this instead of the constructor: the instance has no filter of its own and reads the
     * static fields set here.
     */
    public static TipsterSearchFilterBottomDialog newInstance(TipsterApi.TipsterType _tipsterType, TipsterSearchFilter _searchFilter) {
        tipsterType = _tipsterType;
        searchFilter = _searchFilter;
        return new TipsterSearchFilterBottomDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet restored by the system in a new process has no filter (nor OK listener), so it
        // closes itself.
        if (searchFilter == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_dialog_tipster_search_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar_layout);
        tipsterPremiumTypeTextView = view.findViewById(R.id.tipster_premium_type_text_view);
        tipsterPremiumTypeSpinner = view.findViewById(R.id.tipster_premium_type_spinner);
        deporteSpinner = view.findViewById(R.id.deporte_spinner);
        scoreText = view.findViewById(R.id.score_text);
        scoreSeekBar = view.findViewById(R.id.score_seek_bar);
        yieldText = view.findViewById(R.id.yield_text);
        yieldSeekBar = view.findViewById(R.id.yield_seek_bar);
        beneficioText = view.findViewById(R.id.beneficio_text);
        beneficioSeekBar = view.findViewById(R.id.beneficio_seek_bar);
        numeroPicksText = view.findViewById(R.id.numero_picks_text);
        numeroPicksSeekBar = view.findViewById(R.id.numero_picks_seek_bar);

        // Both counters are reset here because a recreated view runs both loads again from the
        // start.
        pendingTasks = TASK_COUNT;
        loadDataError = false;

        // Completions can arrive synchronously: for a non-premium tipster type,
        // initTipsterPremiumTypeSpinner calls its listener before returning, so the count drops to
        // 1 during that call.
        initDeporteSpinner((success, error) -> asyncTaskCompleted(success, error));
        initTipsterPremiumTypeSpinner((success, error) -> asyncTaskCompleted(success, error));

        scoreSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        yieldSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        beneficioSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        numeroPicksSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            // The listener receives the same object it passed to newInstance, already changed by
            // the controls, and it must be set before OK is pressed.
            onOkButtonClickedListener.onOkButtonClicked(searchFilter);
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Finds the Material sheet container and forces it fully expanded with the collapsed state
        // skipped, so the sheet opens at full height and a downward drag hides it instead of
        // collapsing it.
        View view = getDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (view != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(view);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            view.requestLayout();
        }
    }

    private void asyncTaskCompleted(boolean success, String error) {
        // A completion that fails this check is dropped without decrementing pendingTasks.
        if (FragmentUtils.isSafe(this)) {
            pendingTasks--;
            if (!loadDataError) {
                if (!success) {
                    errorAlCargar(error);
                }
                else if (pendingTasks == 0) {
                    rellenarDialogo();
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Marks the load as failed, then shows the error text; clicking the message closes the sheet.
     */
    private void errorAlCargar(String error) {
        loadDataError = true;
        MsgBox.showString(getContext(), null, error,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
    }

    private void rellenarDialogo() {
        try {
            // Set again because the finally block clears it. Programmatic selections and progress
            // changes still fire the listeners, and this flag stops them writing back into the
            // filter.
            rellenandoDialogo = true;

            // Matches by id, so a filter sport that is a different object with the same id still
            // resolves to the list's own instance. With no match, indexOf(null) returns -1 and
            // Math.max turns it into position 0, which the selection listener treats as no sport.
            int indexOfSport = 0;
            if (searchFilter.sport != null) {
                Sport sport = sports.stream()
                        .filter(_sport -> _sport.id == searchFilter.sport.id)
                        .findFirst()
                        .orElse(null);
                indexOfSport = sports.indexOf(sport);
            }
            deporteSpinner.setSelection(Math.max(indexOfSport, 0));

            int indexOfTipsterPremiumType = 0;
            if (searchFilter.tipsterPremiumType != null) {
                TipsterPremiumType tipsterPremiumType = tipsterPremiumTypes.stream()
                        .filter(_tipsterPremiumType -> _tipsterPremiumType.id == searchFilter.tipsterPremiumType.id)
                        .findFirst()
                        .orElse(null);
                indexOfTipsterPremiumType = tipsterPremiumTypes.indexOf(tipsterPremiumType);
            }
            tipsterPremiumTypeSpinner.setSelection(Math.max(indexOfTipsterPremiumType, 0));

            // The filter values go in directly; with the flag set, any clamping a seek bar applies
            // is not copied back into the filter.
            scoreSeekBar.setProgress(searchFilter.score);
            yieldSeekBar.setProgress(searchFilter.yield);
            beneficioSeekBar.setProgress(searchFilter.beneficio);
            numeroPicksSeekBar.setProgress(searchFilter.numeroPicks);

            actualizarLabels();
        }
        finally {
            rellenandoDialogo = false;
        }
    }

    /**
     * Each label uses its formatted variant showing the threshold only when the value is positive;
     * for example, score 5 uses the score_gt_0 format with 5, while 0 shows the plain label.
     */
    private void actualizarLabels() {
        if (searchFilter.score > 0) {
            scoreText.setText(String.format(getString(R.string.tipster_search_filter_bottom_dialog_score_gt_0), searchFilter.score));
        }
        else {
            scoreText.setText(R.string.tipster_search_filter_bottom_dialog_score);
        }

        if (searchFilter.yield > 0) {
            yieldText.setText(String.format(getString(R.string.tipster_search_filter_bottom_dialog_yield_gt_0), searchFilter.yield));
        }
        else {
            yieldText.setText(R.string.tipster_search_filter_bottom_dialog_yield);
        }

        if (searchFilter.beneficio > 0) {
            beneficioText.setText(String.format(getString(R.string.tipster_search_filter_bottom_dialog_profit_gt_0), searchFilter.beneficio));
        }
        else {
            beneficioText.setText(R.string.tipster_search_filter_bottom_dialog_profit);
        }

        if (searchFilter.numeroPicks > 0) {
            numeroPicksText.setText(String.format(getString(R.string.tipster_search_filter_bottom_dialog_picks_gt_0), searchFilter.numeroPicks));
        }
        else {
            numeroPicksText.setText(R.string.tipster_search_filter_bottom_dialog_picks);
        }
    }

    /**
     * The list is replaced on every call, and the selection listener indexes this same list by
     * spinner position.
     */
    private void initTipsterPremiumTypeSpinner(CompletionListener completionListener) {
        tipsterPremiumTypes = new ArrayList<>();

        // Outside the PREMIUM type, the label and spinner are hidden and success is reported at
        // once, so pendingTasks still reaches zero without a load.
        boolean mostrarSpinner = tipsterType == TipsterApi.TipsterType.PREMIUM;
        tipsterPremiumTypeTextView.setVisibility(mostrarSpinner ? View.VISIBLE : View.GONE);
        tipsterPremiumTypeSpinner.setVisibility(mostrarSpinner ? View.VISIBLE : View.GONE);
        if (!mostrarSpinner) {
            completionListener.onComplete(true, null);
            return;
        }

        TipsterPremiumTypeSpinnerAdapter tipsterPremiumTypeSpinnerAdapter = new TipsterPremiumTypeSpinnerAdapter(getContext(), tipsterPremiumTypes);
        tipsterPremiumTypeSpinnerAdapter.fillItems(getString(R.string.tipster_search_filter_bottom_dialog_all), completionListener);
        tipsterPremiumTypeSpinner.setAdapter(tipsterPremiumTypeSpinnerAdapter);
        tipsterPremiumTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (!rellenandoDialogo) {
                    // Position 0 is the "all" entry and clears the premium type from the filter.
                    searchFilter.tipsterPremiumType = pos > 0 ? tipsterPremiumTypes.get(pos) : null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Same pattern as the premium type spinner, but it always loads; the adapter fills the sports
     * list passed to its constructor.
     */
    private void initDeporteSpinner(CompletionListener completionListener) {
        sports = new ArrayList<>();

        SportSpinnerAdapter sportSpinnerAdapter = new SportSpinnerAdapter(getContext(), sports);
        sportSpinnerAdapter.fillSports(getString(R.string.tipster_search_filter_bottom_dialog_all), completionListener);
        deporteSpinner.setAdapter(sportSpinnerAdapter);
        deporteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (!rellenandoDialogo) {
                    // Position 0 is the "all" entry and clears the sport from the filter.
                    searchFilter.sport = pos > 0 ? sports.get(pos) : null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * One listener shared by all four seek bars. Whichever bar fires, it copies all four progress
     * values into the filter and refreshes every label, so the filter and the bars stay in step.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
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
}
