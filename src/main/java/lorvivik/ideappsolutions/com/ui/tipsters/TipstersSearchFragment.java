/*
 * Loads the tipsters of one type from TipsterApi, keeps the whole reply in memory and shows a
 * filtered, sorted copy in a RecyclerView. onViewCreated wires the views. onResume loads the data,
 * or shows the child no-user panel when a session is required and no Firebase user is signed in.
 * Typing in the name field, confirming the filter dialog, confirming the sort dialog or tapping
 * the clear-filters link all call reloadData, which rebuilds filteredTipsters from tipsters. The
 * adapter holds that same filteredTipsters list object, so reloadData refills it in place and then
 * notifies the adapter. Each row opens the tipster's public profile, and for signed-in users also
 * opens a chat with them.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.TipsterApi;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.NoUserFragment;
import lorvivik.ideappsolutions.com.ui.sports.SportImage;

public class TipstersSearchFragment extends BaseFragment {

    /**
     * DATA shows the recycler and hides the no-user panel; NO_USER does the opposite.
     * actualizarEstado applies these two visibilities together.
     */
    private enum Estado {NO_USER, DATA }

    private NoUserFragment noUserFragment;

    private TextView noTipstersText;

    private TipstersAdapter tipstersAdapter;
    private RecyclerView tipstersRecyclerView;
    private RecyclerView.LayoutManager tipstersLayoutManager;

    private FrameLayout progressBar;
    /**
     * Starts empty. The filter dialog callback and the clear-filters link replace it with a new
     * object rather than changing it, and reloadData reads it on every rebuild.
     */
    private TipsterSearchFilter searchFilter = new TipsterSearchFilter();
    /**
     * Defaults to Score. Its ordinal is used as the checked row of the sort dialog, and the row
     * the user picks indexes TipsterSortField.values(), so the order of descriptions must match
     * the enum order.
     */
    private TipsterSortField sortField = TipsterSortField.Score;

    private EditText filterEditText;
    private TipsterApi.TipsterType tipsterType;

    /**
     * When true, onResume loads data only for a signed-in Firebase user and wires the login button
     * of the no-user panel.
     */
    private boolean requiereSesionIniciada;

    /**
     * When null, the empty-list text keeps its layout visibility after loads, because loadTipsters
     * only toggles it for a non-null message.
     */
    private String mensajeNoTipsters;

    private TextView quitarFiltrosText;

    private ImageView tipstersImage;

    private  int tipstersImageMaxHeight;

    /**
     * Needs no session and sets no empty-list message.
     */
    public TipstersSearchFragment(TipsterApi.TipsterType tipsterType) {
        this(tipsterType, false, null);
    }

    public TipstersSearchFragment(TipsterApi.TipsterType tipsterType, boolean requiereSesionIniciada, String mensajeNoTipsters)  {
        this.tipsterType = tipsterType;
        this.requiereSesionIniciada = requiereSesionIniciada;
        this.mensajeNoTipsters = mensajeNoTipsters;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tipsters_search, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tipstersRecyclerView = view.findViewById(R.id.tipsters_recycler_view);
        tipstersLayoutManager = new LinearLayoutManager(getContext());
        tipstersRecyclerView.setLayoutManager(tipstersLayoutManager);
        tipstersRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter keeps this exact list reference; reloadData clears and refills it, so
        // reassigning the field instead would leave the adapter showing a stale list.
        tipstersAdapter = new TipstersAdapter(getContext(), filteredTipsters);
        tipstersRecyclerView.setAdapter(tipstersAdapter);

        progressBar = view.findViewById(R.id.progress_bar);

        filterEditText = view.findViewById(R.id.filter_edit_text);
        // Each text change re-filters the whole in-memory list; no new request is made.
        filterEditText.addTextChangedListener(filterEditTextOnTextChangedListener);

        // Pulsar sobre el icono derecho del campo abre el diálogo de filtros
        filterEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the finger-up event is checked. A release whose raw X lies within the width
                // of the end drawable (index 2 of left, top, right, bottom), measured back from
                // the field's right edge, counts as a tap on the filter icon and is consumed. Any
                // other touch returns false, so the EditText still handles focus and typing.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= (filterEditText.getRight() - filterEditText.getCompoundDrawables()[2].getBounds().width())) {
                        filterButtonClicked();
                        return true;
                    }
                }
                return false;
            }
        });

        quitarFiltrosText = view.findViewById(R.id.quitar_filtros_text);
        quitarFiltrosText.setOnClickListener(quitarFiltrosOnClickListener);

        // The child fragment comes from the layout; actualizarEstado dereferences its view, so it
        // must be present.
        noUserFragment = (NoUserFragment)getChildFragmentManager().findFragmentById(R.id.no_user_fragment);

        noTipstersText = view.findViewById(R.id.no_tipsters_text);
        noTipstersText.setText(mensajeNoTipsters);

        // Login navigation is wired only for screens that require a session.
        if (requiereSesionIniciada) {
            noUserFragment.setLoginButtonClickListener(() -> {
                Navigation.findNavController(view).navigate(R.id.dest_login);
            });
        }

        // Starts in DATA; onResume may switch to NO_USER.
        actualizarEstado(Estado.DATA);
    }

    @Override
    public void onResume() {
        super.onResume();

        tipstersImage = getView().getRootView().findViewById(R.id.tipsters_image);
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 179.6 becomes 180.1 and
        // then 180.
        tipstersImageMaxHeight = (int) (getResources().getDimension(R.dimen.tipsters_appbar_height) + 0.5);

        // The main activity's toolbar is set up for this tipster type on every resume.
        getMainActivity().setupTipsterToolbar(tipsterType);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // A signed-out user on a screen that requires a session gets the no-user panel and no
        // request.
        if (requiereSesionIniciada) {
            if (currentUser != null) {
                loadTipsters();
            } else {
                actualizarEstado(Estado.NO_USER);
            }
        } else {
            loadTipsters();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadTipsters() {
        // The spinner is shown only while the list is empty, which is the first load or after an
        // empty reply. Later reloads refresh in the background.
        if (tipsters.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        TipsterApi.list(tipsterType, (success, tips) -> {
            // The reply can arrive after the user left the screen; nothing is shown then.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                return;
            }
            // A successful reply replaces the full list and rebuilds the visible one using the
            // current name text, filter and sort.
            if (success && tips != null) {
                tipsters = tips;
                reloadData();
                if (mensajeNoTipsters != null) {
                    noTipstersText.setVisibility(tips.size() == 0 ? View.VISIBLE : View.GONE);
                }
            } else {
                // On failure the previous list stays on screen and only a toast is shown.
                App.showToast(getContext(), R.string.tipster_search_fragment_load_error);
            }
            // The spinner is hidden whether the load succeeded or failed.
            progressBar.setVisibility(View.GONE);
        });
    }

    private void filterButtonClicked() {
        FragmentManager fragmentManager = getChildFragmentManager();

        // The dialog is seeded with the current filter. On OK, the lambda's parameter (which
        // shadows the field) becomes the new filter, and the clear-filters link shows only when
        // that filter is not empty.
        TipsterSearchFilterBottomDialog dialog = TipsterSearchFilterBottomDialog.newInstance(tipsterType, searchFilter);
        dialog.setOnOkButtonClickedListener(searchFilter -> {
            this.searchFilter = searchFilter;
            quitarFiltrosText.setVisibility(searchFilter.isEmpty() ? View.GONE : View.VISIBLE);
            reloadData();
        });
        dialog.show(fragmentManager, null);
    }

    private void sortButtonClicked() {
        // The item-click listener is null, so picking a row only moves the check mark. The choice
        // is applied only on OK, by reading the checked position from the dialog's ListView.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.tipster_search_fragment_sort_dialog_title)
                .setSingleChoiceItems(TipsterSortField.descriptions(getResources()), sortField.ordinal(), null)
                .setPositiveButton(R.string.general_ok, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // obtener el índice de la opción seleccionada
                    int position = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                    sortField = TipsterSortField.values()[position];
                    reloadData();
                })
                .show();
    }

    /**
     * Orders tipsters ascending, first by premium type id with null counted as 0, then by the
     * chosen field with a tie-breaker. Score ties fall back to yield, while Profit, Yield and
     * Picks ties fall back to score. The default branch appears first but runs only when no case
     * matches, i.e. for Score or any other value. Example with Profit selected: A has type null
     * and profit 50, B has type 0 and profit 10. Both types count as 0, so profit decides and A
     * ranks above B.
     */
    private Comparator<UserData> tipsterComparator() {
        return (tipster1, tipster2) -> {

            //Comparación por tipo premium
            int tipsterPremiumTypeId1 = tipster1.tipsterPremiumTypeId != null ? tipster1.tipsterPremiumTypeId : 0;
            int tipsterPremiumTypeId2 = tipster2.tipsterPremiumTypeId != null ? tipster2.tipsterPremiumTypeId : 0;

            // The premium type outranks the chosen sort field. After reloadData reverses the
            // comparator, a tipster of type 2 always appears before one of type 1, whatever the
            // field values are.
            int comparison = Integer.compare(tipsterPremiumTypeId1, tipsterPremiumTypeId2);

            //Si son iguales se pasa a comparar por el campo seleccionado
            if (comparison == 0) {
                switch (sortField) {
                    default:
                        comparison = Double.compare(tipster1.score, tipster2.score);
                        if (comparison != 0) {
                            return comparison;
                        }
                        return Double.compare(tipster1.yield, tipster2.yield);
                    case Profit:
                        comparison = Double.compare(tipster1.totalProfit, tipster2.totalProfit);
                        if (comparison != 0) {
                            return comparison;
                        }
                        return Double.compare(tipster1.score, tipster2.score);
                    case Yield:
                        comparison = Double.compare(tipster1.yield, tipster2.yield);
                        if (comparison != 0) {
                            return comparison;
                        }
                        return Double.compare(tipster1.score, tipster2.score);
                    case Picks:
                        comparison = Integer.compare(tipster1.totalPicks, tipster2.totalPicks);
                        if (comparison != 0) {
                            return comparison;
                        }
                        return Double.compare(tipster1.score, tipster2.score);
                }
            }

            return comparison;
        };
    }

    private void reloadData() {
        // The name filter is trimmed and lower-cased so matching ignores case and surrounding
        // spaces.
        String filter = filterEditText.getText().toString().trim().toLowerCase();

        // Filtra por nombre y por el filtro de búsqueda, y ordena de mayor a menor
        List<UserData> tips = tipsters.stream()
                .filter((tipster) -> (StringUtils.isNullOrEmpty(filter, true) || tipster.name.toLowerCase().contains(filter)) && searchFilter.check(tipster))
                .sorted(tipsterComparator().reversed())
                .collect(Collectors.toList());
        // The list is refilled in place because the adapter holds this same object.
        filteredTipsters.clear();
        filteredTipsters.addAll(tips);
        tipstersAdapter.notifyDataSetChanged();

    }

    private void actualizarEstado(Estado estado) {
        // Only the recycler and the no-user panel are toggled; the spinner and the empty text are
        // handled in loadTipsters.
        tipstersRecyclerView.setVisibility(estado == Estado.DATA ? View.VISIBLE : View.GONE);
        noUserFragment.getView().setVisibility(estado == Estado.NO_USER ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets only the dialog filter. The text typed in the name field stays applied.
     */
    private View.OnClickListener quitarFiltrosOnClickListener = view -> {
        searchFilter = new TipsterSearchFilter();
        quitarFiltrosText.setVisibility(View.GONE);
        reloadData();
    };

    /**
     * Holds the rows currently shown, i.e. the filtered and sorted subset, and is shared with the
     * adapter.
     */
    private ArrayList<UserData> filteredTipsters = new ArrayList<>();
    /**
     * Holds the full list from the last successful load; reloadData reads it but never changes it.
     */
    private ArrayList<UserData> tipsters = new ArrayList<>();

    private TextWatcher filterEditTextOnTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           // The filter is reapplied as each character changes, so the list narrows while the user
           // types.
           reloadData();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * An inner class so it can read the fragment's resources for colours and tints.
     */
    private class TipstersAdapter extends RecyclerView.Adapter<TipsterViewHolder> {

        private ArrayList<UserData> tipsters;
        /**
         * Opens the public profile only when the tipster has a non-empty alias, and tells it not
         * to require a session.
         */
        private OnTipsterSelectedListener onTipsterSelectedListener = (view, tipster) -> {
            if (!StringUtils.isNullOrEmpty(tipster.alias)) {
                Bundle bundle = new Bundle();
                bundle.putString("alias", tipster.alias);
                bundle.putBoolean("requiereSesionIniciada", false);
                Navigation.findNavController(view).navigate(R.id.dest_public_profile, bundle);
            }
        };
        private int colorValorVerde;
        private int colorValorRojo;
        private int colorValorDefecto;

        public TipstersAdapter(Context context, ArrayList<UserData> tipsters) {
            this.tipsters = tipsters;
            // The three text colours are resolved once here rather than on every bind.
            colorValorVerde = getResources().getColor(R.color.colorValorVerde, null);
            colorValorRojo = getResources().getColor(R.color.colorValorRojo, null);
            colorValorDefecto = getResources().getColor(R.color.colorPrimaryDark, null);
        }

        @NonNull
        @Override
        public TipsterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_holder_tipster, viewGroup,false);
            return new TipsterViewHolder(itemView);
        }

        /**
         * Positive values are green, negative values red, and exactly zero uses the default
         * colour, e.g. a profit of -0.5 is red.
         */
        private void colorearTexto(TextView textView, double valor) {
            if (valor > 0) {
                textView.setTextColor(colorValorVerde);
            } else if (valor < 0) {
                textView.setTextColor(colorValorRojo);
            } else {
                textView.setTextColor(colorValorDefecto);
            }
        }

        /**
         * WON, LOST and NULL get a visible, tinted icon; any other status hides it. Visibility is
         * set on every call because holders are recycled.
         */
        private void colorearPickStatus(ImageView imageView, Pick.PickStatus pickStatus) {
            switch (pickStatus) {
                case WON:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageTintList(
                            ColorStateList.valueOf(getResources().getColor(R.color.success, null)));
                    break;
                case LOST:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageTintList(
                            ColorStateList.valueOf(getResources().getColor(R.color.danger, null)));
                    break;
                case NULL:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageTintList(
                            ColorStateList.valueOf(getResources().getColor(R.color.info, null)));
                    break;
                default:
                    imageView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TipsterViewHolder tipsterViewHolder, int i) {
            // Positions beyond the list size bind nothing.
            if(i < this.tipsters.size()) {
                UserData tipster = this.tipsters.get(i);

                // Imagen del tipster recortada en círculo
                Glide.with(tipsterViewHolder.itemView)
                        .load(tipster.image)
                        .circleCrop()
                        .into(tipsterViewHolder.tipsterImage);


                // The badge needs both the premium flag and a type id. Visibility is set on every
                // bind so a recycled holder does not keep a previous tipster's badge.
                boolean showTipsterPremiumTypeImage = tipster.isPremium && tipster.tipsterPremiumTypeId != null;
                tipsterViewHolder.tipsterPremiumTypeImage.setVisibility(showTipsterPremiumTypeImage ? View.VISIBLE : View.GONE);
                if (showTipsterPremiumTypeImage) {
                    Glide.with(tipsterViewHolder.itemView)
                            .load(tipster.tipsterPremiumTypeImage)
                            .into(tipsterViewHolder.tipsterPremiumTypeImage);
                }

                SportImage.render(tipsterViewHolder.itemView, tipsterViewHolder.sportImageLayout, tipsterViewHolder.sportImage, tipster.sportImage, tipster.sportColor);

                tipsterViewHolder.tipsterNameText.setText(tipster.name);
                tipsterViewHolder.scoreText.setText(Numero.format(tipster.score, 2));
                tipsterViewHolder.picksText.setText(Numero.format(tipster.totalPicks));
                tipsterViewHolder.profitText.setText(Numero.format(tipster.totalProfit, 2, true));
                tipsterViewHolder.yieldText.setText(Numero.format(tipster.yield, 1) + "%");
                // Colorearlos si corresponde
                colorearTexto(tipsterViewHolder.profitText, tipster.totalProfit);
                colorearTexto(tipsterViewHolder.yieldText, tipster.yield);
                tipsterViewHolder.itemView.setOnClickListener((view) -> onTipsterSelectedListener.onTipsterSelected(tipsterViewHolder.itemView, tipster));
                // Sign-in is checked again when the chat is tapped, so a signed-out tap does
                // nothing, even though the icon's visibility was set at bind time.
                tipsterViewHolder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("chatName", tipster.name);
                            bundle.putString("chatImage", tipster.image);
                            bundle.putString("receiverUid", tipster.uid);
                            Navigation.findNavController(view).navigate(R.id.dest_chat, bundle);
                        }
                    }
                });
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                tipsterViewHolder.chatImage.setVisibility(currentUser != null ? View.VISIBLE : View.GONE);

                tipsterViewHolder.ratingBar.setRating((float)tipster.rating);

                // Binds exactly ten status icons, so both pick_status and pickStatusImage must
                // have at least ten entries.
                for(int index=0; index<10; index++) {
                    colorearPickStatus(tipsterViewHolder.pickStatusImage[index], tipster.pick_status[index]);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count is read from the shared list, which reloadData keeps current before it
            // calls notifyDataSetChanged.
            return this.tipsters.size();
        }
    }

    /**
     * Receives the tapped row view, which is used to find the NavController, and the tipster bound
     * to that row.
     */
    private interface OnTipsterSelectedListener {
        public void onTipsterSelected(View view, UserData tipster);
    }

}
