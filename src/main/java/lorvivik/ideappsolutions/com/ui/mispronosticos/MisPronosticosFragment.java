package lorvivik.ideappsolutions.com.ui.mispronosticos;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.PickApi;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.MonthYearPickerDialog;
import lorvivik.ideappsolutions.com.ui.picks.NewPickBottomDialog;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

/**
 * Shows the signed-in user's picks for one month and year, or only the pending ones. The list is
 * reloaded after the tipster loads, after a filter or date change, and after a pick is created or
 * marked.
 */
public class MisPronosticosFragment extends BaseFragment {
    private FrameLayout progressBar;
    private RecyclerView picksRecyclerView;
    private LinearLayoutManager picksLayoutManager;
    private PicksAdapter picksAdapter;
    private ArrayList<Pick> picks = new ArrayList<>();
    private TextView noPicksText;
    private Button verPendientesButton, verTodosButton;
    private Button dateButton;
    private int anyoMin, anyo, mes;
    private FloatingActionButton newPickButton;
    private UserData tipster;

    // Variable para saber si mostrar todos los pronósticos o solo los pendientes
    private boolean verPendientes;
    // Number of the latest picks request; an older answer arriving later is dropped.
    private int loadPicksId;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the remaining-time text of the visible rows once a second. It reschedules itself
     * only while the fragment is at least CREATED and the list exists, so the loop stops by itself
     * once the view is gone.
     */
    private Runnable updatePicksTask = new Runnable() {
        @Override
        public void run() {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)
                    && picksRecyclerView != null) {
                // Skipped while scrolling so rows aren't rebound mid-fling. The next tick still
                // gets posted either way.
                if (picksRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager llm = (LinearLayoutManager) picksRecyclerView.getLayoutManager();
                    // Both positions can be NO_POSITION (-1) when the list is empty, which makes
                    // the loop run zero times.
                    int firstVisiblePosition = llm.findFirstVisibleItemPosition();
                    int lastVisiblePosition = llm.findLastVisibleItemPosition();
                    for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
                        RecyclerView.ViewHolder vh = picksRecyclerView.findViewHolderForAdapterPosition(position);
                        if (vh instanceof MisPronosticosPickViewHolder) {
                            ((MisPronosticosPickViewHolder)vh).actualizarTiempoRestanteEvento();
                        }
                    }
                }
                // onPause removes this callback, so a resume-pause cycle leaves at most one
                // pending post.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mis_pronosticos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentUtils.setTitleFromStringId(this, R.string.dest_my_picks);

        // Obtenemos el progressbar
        progressBar = view.findViewById(R.id.progress_bar);

        // Obtenemos el botón de nuevo pronóstico
        newPickButton = view.findViewById(R.id.new_pick_button);

        // Obtenemos la vista de texto sin pronósticos
        noPicksText = view.findViewById(R.id.no_picks_text);

        // Obtenemos el RecyclerView de pronósticos
        picksRecyclerView = view.findViewById(R.id.picks_recycler_view);

        // Use a linear layout manager
        picksLayoutManager = new LinearLayoutManager(getContext());
        picksRecyclerView.setLayoutManager(picksLayoutManager);

        // Specify an adapter
        picksAdapter = new PicksAdapter(picks);
        // The adapter holds this same list instance, so later code must clear and refill it in
        // place, never reassign it.
        picksRecyclerView.setAdapter(picksAdapter);

        // Calcular el año y mes del que tenemos que cargar los pronósticos
        calcularAnyoMesActual();

        // Listener al botón de fecha
        dateButton = view.findViewById(R.id.date_button);
        dateButton.setOnClickListener(v-> dateButtonClicked());

        // Listener al botón de ver pendientes
        verPendientesButton = view.findViewById(R.id.ver_pendientes_button);
        verPendientesButton.setOnClickListener(v-> verPendientesButtonClicked());

        // Listener al botón de ver todos
        verTodosButton = view.findViewById(R.id.ver_todos_button);
        verTodosButton.setOnClickListener(v-> verTodosButtonClicked());

        // Listener al botón de añadir nuevo pronóstico
        UserData user = MainActivity.getUserData();
        // The add button is shown only for an active user. Its visibility is decided once per view
        // creation.
        if (user != null && user.isActive) {
            newPickButton.setVisibility(View.VISIBLE);
            newPickButton.setOnClickListener(v -> newPickButtonClicked());
        } else {
            newPickButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Obtener el usuario actual
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Si hay un usuario conectado
        if (currentUser != null) {
            // Cargar el tipster y obtener el año mínimo
            loadTipster(currentUser);
            // Loads are asynchronous, and actualizar runs only from the tipster callback, so the
            // list stays as it was until that data arrives.
            calcularAnyoMin(currentUser);
        } else {
            // Vaciar la lista de pronósticos
            picks.clear();
            reloadData();
        }

        // Pedir la actualización del tiempo restante
        handler.postDelayed(updatePicksTask, 1000);
    }

    /**
     * Calcula el año mínimo que tiene que mostrarse en el picker de mes y año
     * @param currentUser Usuario logueado actualmente
     */
    private void calcularAnyoMin(FirebaseUser currentUser) {
        long accountCreationTime = currentUser.getMetadata().getCreationTimestamp();
        Date accountCreationDate = Fecha.dateFromMilliseconds(accountCreationTime);

        Calendar c = Calendar.getInstance();
        c.setTime(accountCreationDate);
        // Lower year bound for the month picker. An account created in 2021 can't browse 2020.
        anyoMin = c.get(Calendar.YEAR);
    }

    /**
     * Calcula el año y mes actuales
     */
    private void calcularAnyoMesActual() {
        Date today = new Date();
        Calendar c = Calendar.getInstance ();
        c.setTime(today);
        anyo = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based. The +1 keeps mes in 1..12, as the date label (mes - 1) and
        // PickApi.list expect.
        mes = c.get(Calendar.MONTH) + 1;
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(updatePicksTask);
    }

    /**
     * Carga los pronósticos del mes y año especificados
     */
    private void loadPicks() {
        // Obtener el usuario actual
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Si hay un usuario conectado
        if (currentUser != null) {
            // Mostrar el progreso
            progressBar.setVisibility(View.VISIBLE);

            // Descargar todos los pronósticos
            int id = ++loadPicksId;
            PickApi.list(mes, anyo, verPendientes, (success, picks) -> {
                if (id != loadPicksId) {
                    return;
                }
                // Vaciar la lista de pronósticos
                this.picks.clear();

                // On failure the list is still cleared, so the user sees the empty-state text
                // rather than stale picks.
                if (success && picks != null) {
                    for(Pick p : picks) {
                        // Each pick gets the loaded tipster. This is null if the tipster load
                        // hasn't succeeded.
                        p.tipster = tipster;
                    }
                    this.picks.addAll(picks);
                }

                // Recargar los datos del RecyclerView
                reloadData();
            });
        }
    }

    /**
     * Recarga los datos del RecyclerView
     */
    private void reloadData() {
        // Called after the data has been replaced wholesale, so item-level notifications don't
        // apply.
        picksAdapter.notifyDataSetChanged();
        picksRecyclerView.scrollToPosition(0);

        progressBar.setVisibility(View.GONE);

        if (verPendientes) {
            noPicksText.setText(R.string.mis_pronosticos_fragment_no_pending_picks);
        } else {
            noPicksText.setText(R.string.mis_pronosticos_fragment_no_picks_in_month);
        }
        // Set after the text so the message matches the current filter.
        noPicksText.setVisibility(picks.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Esta función se llama cuando se pulsa el botón de fecha
     */
    private void dateButtonClicked() {
        // Mostrar el selector de mes y año
        FragmentManager fm = getChildFragmentManager();
        // The picker opens on the currently shown month and year, with anyoMin as the lower limit.
        MonthYearPickerDialog dialog = MonthYearPickerDialog.newInstance(anyoMin, mes, anyo);
        dialog.setOnOkButtonClickedListener((mes, anyo) -> {
            this.mes = mes;
            this.anyo = anyo;
            // Keeps the current filter and only reloads with the new month.
            actualizar(verPendientes);
        });
        dialog.show(fm, null);
    }

    /**
     * Esta función se llama cuando se pulsa el botón de ver los pendientes
     */
    private void verPendientesButtonClicked() {
        actualizar(true);
    }

    /**
     * Esta función se llama cuando se pulsa el botón de ver los todos
     */
    private void verTodosButtonClicked() {
        actualizar(false);
    }

    private void actualizar(boolean verPendientes) {
        // Actualizar las opciones
        this.verPendientes = verPendientes;

        // Actualizar los botones
        verPendientesButton.setVisibility(verPendientes ? View.GONE : View.VISIBLE);
        verTodosButton.setVisibility(verPendientes ? View.VISIBLE : View.GONE);
        // The date only filters the "all" view, so the button is hidden in pending mode.
        dateButton.setVisibility(verPendientes ? View.GONE : View.VISIBLE);

        // Actualizar la fecha
        String nombresMeses[] = Fecha.nombresMeses(getResources());
        // nombresMeses is indexed from 0, and mes runs 1..12.
        dateButton.setText(String.format("%s %s", nombresMeses[mes - 1], anyo));

        // Cargar los pronósticos
        loadPicks();
    }

    // Private classes
    private class PicksAdapter extends RecyclerView.Adapter<MisPronosticosPickViewHolder> {
        private ArrayList<Pick> picks;

        // Provide a suitable constructor (depends on the kind of dataset)
        public PicksAdapter(ArrayList<Pick> picks) {
            this.picks = picks;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MisPronosticosPickViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // Create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_pick, parent, false);
            return new MisPronosticosPickViewHolder(v, // View
                    (v1, p) -> PickViewHolderUtils.onPickDetailsClicked(MisPronosticosFragment.this, p),
                    (v1, p) -> PickViewHolderUtils.onPickCorrectClicked(MisPronosticosFragment.this, v1, p, () -> loadPicks()),
                    (v1, p) -> PickViewHolderUtils.onBookieAffiliationLinkClicked(MisPronosticosFragment.this, v1, p),
                    (v1, p) -> PickViewHolderUtils.onPickReportClicked(MisPronosticosFragment.this, v1, p));
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MisPronosticosPickViewHolder holder, int position) {
            // Get element from your dataset at this position
            // Replace the contents of the view with that element
            if (position < picks.size()) {
                // Guards against a bind racing a clear of the shared list.
                holder.bind(picks.get(position));
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return picks.size();
        }
    }

    /**
     * Esta función se llama cuando se pulsa el botón de añadir nuevo forecast
     */
    private void newPickButtonClicked() {
        // Si el tipster está cargado
        if (tipster != null) {
            // Mostrar el diálogo
            FragmentManager fm = getChildFragmentManager();
            // The dialog needs the tipster's sportId, so the button does nothing until the tipster
            // has loaded.
            NewPickBottomDialog dialog = NewPickBottomDialog.newInstance(null, tipster.sportId);
            dialog.setOnOkButtonClickedListener(() -> {
                // Recargar los pronósticos
                loadPicks();
            });
            dialog.show(fm, null);
        }
    }

    /**
     * Carga los datos del tipster a partir del uid del usuario logueado
     * @param currentUser Usuario actual
     */
    private void loadTipster(FirebaseUser currentUser) {
        UserApi.getUserData(currentUser.getUid(), (success, tipster) -> {
            // The result is dropped on failure or once the fragment can no longer touch its views,
            // and then no picks load.
            if (success && FragmentUtils.isSafe(this)) {
                this.tipster = tipster;

                // Cargar los forecasts
                actualizar(verPendientes);
            }
        });
    }
}
