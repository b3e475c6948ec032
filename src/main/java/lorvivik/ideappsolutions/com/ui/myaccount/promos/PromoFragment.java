/*
 * Edits or creates a discount promo: its code, optional expiration date and use limits, discount
 * percent, flags and the channels it applies to. onViewCreated hides the form behind a progress
 * bar and starts one or two loads (all channels, plus the promo itself when an id was passed).
 * asyncTaskCompleted counts these down and shows the form once all succeed, or reports the first
 * failure and navigates back. Save validates the form, builds a new Promo from the widgets and
 * sends it through PromoApi.storeUpdate; the delete menu is added only after a promo has been
 * loaded or saved.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.promos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelApi;
import lorvivik.ideappsolutions.com.api.PromoApi;
import lorvivik.ideappsolutions.com.framework.DateTimeSelector;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.models.Promo;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class PromoFragment extends BaseFragment {

    public static final String KEY_ARG_PROMO_ID = "KEY_ARG_PROMO_ID";

    /**
     * Static and assigned from outside this class; its datetime_zone is read when an existing
     * promo's expiration date is filled in and when the date selector opens, so it must be set
     * before either happens.
     */
    public static UserData userData;

    /**
     * Number of loads still running; set to 1 or 2 in onViewCreated and decremented by
     * asyncTaskCompleted.
     */
    private int pendingTasks;
    /**
     * Once true, later load completions are ignored, so the load error appears only once.
     */
    private boolean loadDataError;

    /**
     * Null while creating a new promo; holds only the id until PromoApi.show replaces it with the
     * loaded promo, and is replaced again by the promo returned after each successful save.
     */
    private Promo promo;

    private EditText codeText;
    private Switch expirationDateSwitch;
    private FrameLayout expirationDateOverlayLayout;
    private EditText expirationDateText;
    private Switch maxUsesSwitch;
    private EditText maxUsesText;
    private Switch maxUsesPerUserSwitch;
    private EditText maxUsesPerUserText;
    private EditText discountPercentText;
    private CheckBox isActiveCheckBox;
    private CheckBox isPublicCheckBox;
    private CheckBox isOnlyNewUsersCheckBox;
    private ImageButton newChannelButton;
    private RecyclerView channelsRecyclerView;
    private Button saveButton;
    private View progressBar;
    private View contentLayout;

    /**
     * The chosen expiration date itself; the text field only shows it formatted, and saving reads
     * this value, not the text.
     */
    private Date expirationDate;
    /**
     * Every channel returned by ChannelApi.index, used as the pool the add-channel dialog picks
     * from.
     */
    private ArrayList<Channel> allChannels = new ArrayList<>();
    /**
     * Channels assigned to this promo; the adapter holds this same list, so changes here followed
     * by notifyDataSetChanged show on screen, and saving sends this list as it is.
     */
    private ArrayList<Channel> channels = new ArrayList<>();
    private ChannelsAdapter channelsAdapter;
    /**
     * Keeps setupMenu from adding the delete menu provider more than once, even though loading and
     * every successful save call it.
     */
    private boolean menuCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when the key is absent, so a missing id and id 0 both leave
        // promo null and the screen in create mode.
        int promoId = getArguments().getInt(KEY_ARG_PROMO_ID);
        if (promoId > 0) {
            this.promo = new Promo();
            this.promo.id = promoId;
        }

        return inflater.inflate(R.layout.fragment_my_account_promo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.codeText = view.findViewById(R.id.code_text);
        this.expirationDateSwitch = view.findViewById(R.id.expiration_date_switch);
        this.expirationDateOverlayLayout = view.findViewById(R.id.expiration_date_overlay_layout);
        this.expirationDateText = view.findViewById(R.id.expiration_date_text);
        this.maxUsesSwitch = view.findViewById(R.id.max_uses_switch);
        this.maxUsesText = view.findViewById(R.id.max_uses_text);
        this.maxUsesPerUserSwitch = view.findViewById(R.id.max_uses_per_user_switch);
        this.maxUsesPerUserText = view.findViewById(R.id.max_uses_per_user_text);
        this.discountPercentText = view.findViewById(R.id.discount_percent_text);
        this.isActiveCheckBox = view.findViewById(R.id.is_active_checkbox);
        this.isPublicCheckBox = view.findViewById(R.id.is_public_checkbox);
        this.isOnlyNewUsersCheckBox = view.findViewById(R.id.is_only_new_users_checkbox);

        ImageView maxUsesPerUserInfoImage = view.findViewById(R.id.max_uses_per_user_info_icon);
        maxUsesPerUserInfoImage.setOnClickListener(v -> {
            MsgBox.showString(this.getContext(), null, getString(R.string.my_account_promo_fragment_max_uses_per_user_tooltip));
        });

        ImageView isPublicInfoImage = view.findViewById(R.id.is_public_info_icon);
        isPublicInfoImage.setOnClickListener(v -> {
            MsgBox.showString(this.getContext(), null, getString(R.string.my_account_promo_fragment_is_public_tooltip));
        });

        ImageView isOnlyNewUsersInfoImage = view.findViewById(R.id.is_only_new_users_info_icon);
        isOnlyNewUsersInfoImage.setOnClickListener(v -> {
            MsgBox.showString(this.getContext(), null, getString(R.string.my_account_promo_fragment_is_only_new_users_tooltip));
        });

        this.channelsRecyclerView = view.findViewById(R.id.channels_recycler_view);
        this.channelsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        this.channelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        this.channelsAdapter = new ChannelsAdapter(this.channels);
        this.channelsRecyclerView.setAdapter(this.channelsAdapter);

        this.newChannelButton = view.findViewById(R.id.new_channel_button);
        this.newChannelButton.setOnClickListener(v -> onNewChannelButtonClicked());

        this.saveButton = view.findViewById(R.id.save_button);
        this.saveButton.setOnClickListener(this.onSaveButtonClicked);

        this.progressBar = view.findViewById(R.id.progress_bar);
        this.contentLayout = view.findViewById(R.id.content_layout);

        // Desactivamos el contenido, el progressbar se mostrará encima mientras se cargan los datos
        this.progressBar.setVisibility(View.VISIBLE);
        this.contentLayout.setVisibility(View.GONE);

        // A new promo needs only the channel list; an existing one also waits for its own data, so
        // both callbacks must report before the form appears.
        this.pendingTasks = this.promo == null ? 1 : 2;
        this.loadDataError = false;

        // Cargar todos los channels disponibles
        ChannelApi.index(true, (success, channels) -> {

            // The list is replaced rather than appended to, and left untouched on failure; the
            // result is passed on either way so the counter still drops.
            if (success) {
                this.allChannels.clear();
                this.allChannels.addAll(channels);
            }

            this.asyncTaskCompleted(success);
        });

        if (this.promo == null) {

            // Nueva promo, POR DEFECTO NO TIENE EXPIRACIÓN
            this.expirationDateSwitch.setChecked(false);
            // The switches start off and their fields disabled, so a new promo is saved without
            // expiration or use limits unless the user turns them on.
            this.expirationDateText.setEnabled(false);
            this.maxUsesSwitch.setChecked(false);
            this.maxUsesText.setEnabled(false);
            this.maxUsesPerUserSwitch.setChecked(false);
            this.maxUsesPerUserText.setEnabled(false);

        } else {

            PromoApi.show(this.promo.id, (success, promo) -> {

                // Returns without counting the task; asyncTaskCompleted makes the same check and
                // would ignore it anyway.
                if (!FragmentUtils.isSafe(this)) {
                    return;
                }

                if (success) {

                    this.promo = promo;

                    this.expirationDate = promo.expirationDate;

                    this.codeText.setText(promo.code);
                    // Each optional setting is on only when the promo has a value for it: a null
                    // expirationDate gives an unchecked switch, empty text and a disabled field,
                    // and the two use limits follow the same pattern.
                    this.expirationDateSwitch.setChecked(promo.expirationDate != null);
                    this.expirationDateText.setText(promo.expirationDate != null ? Fecha.toDateTimeString(promo.expirationDate, userData.datetime_zone) : "");
                    this.expirationDateText.setEnabled(promo.expirationDate != null);
                    this.maxUsesSwitch.setChecked(promo.maxUses != null);
                    this.maxUsesText.setText(promo.maxUses != null ? String.valueOf(promo.maxUses) : "");
                    this.maxUsesText.setEnabled(promo.maxUses != null);
                    this.maxUsesPerUserSwitch.setChecked(promo.maxUsesPerUser != null);
                    this.maxUsesPerUserText.setText(promo.maxUsesPerUser != null ? String.valueOf(promo.maxUsesPerUser) : "");
                    this.maxUsesPerUserText.setEnabled(promo.maxUsesPerUser != null);
                    this.discountPercentText.setText(Numero.format(promo.discountPercent, 2));
                    this.isActiveCheckBox.setChecked(promo.isActive);
                    this.isPublicCheckBox.setChecked(promo.isPublic);
                    this.isOnlyNewUsersCheckBox.setChecked(promo.isOnlyNewUsers);

                    // Cleared and refilled in place instead of reassigned, because the adapter
                    // holds a reference to this list.
                    this.channels.clear();
                    this.channels.addAll(promo.channels);
                    this.channelsAdapter.notifyDataSetChanged();

                    // The title is rebuilt with the loaded code, and the delete menu is added now
                    // that there is a promo to delete.
                    this.setupToolbar();
                    this.setupMenu();
                }

                this.asyncTaskCompleted(success);
            });
        }

        // Attached after the initial setChecked calls for a new promo, so those calls do not reach
        // the handlers; for an existing promo the load callback also sets the fields' enabled
        // state directly.
        this.expirationDateOverlayLayout.setOnClickListener(this.onExpirationDateOverlayLayoutClicked);

        this.expirationDateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onExpirationDateSwitchCheckedChanged());
        this.maxUsesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onMaxUsesSwitchCheckedChanged());
        this.maxUsesPerUserSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onMaxUsesPerUserSwitchCheckedChanged());

        // The edit title is built from whatever code the promo has before loading (empty when
        // null) and is rebuilt by the load callback.
        this.setupToolbar();
    }

    /**
     * Opens the date-time selector starting from the current expirationDate, which is null if none
     * has been chosen yet; the picked date is stored and shown as date and time in the user's time
     * zone. The overlay stays clickable whatever the switch state.
     */
    private final View.OnClickListener onExpirationDateOverlayLayoutClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String timezoneId = PromoFragment.this.userData.datetime_zone;

            DateTimeSelector.show(v.getContext(), timezoneId, PromoFragment.this.expirationDate, new DateTimeSelector.DateTimeSelectorShowListener() {
                @Override
                public void onCompleted(Date date) {
                    PromoFragment.this.expirationDate = date;
                    PromoFragment.this.expirationDateText.setText(String.format("%s %s", Fecha.toDateString(date, timezoneId), Fecha.toTimeString(date, timezoneId)));
                }
            });
        }
    };

    /**
     * Called once by each load callback. Example for an existing promo: pendingTasks is 2,
     * channels succeed and it drops to 1, then the promo succeeds and it reaches 0, so the form
     * replaces the progress bar. If the channel load fails first, the error is shown and the later
     * promo result only decrements the counter.
     */
    private void asyncTaskCompleted(boolean success) {

        if (!FragmentUtils.isSafe(this)) {
            return;
        }

        this.pendingTasks--;

        if (!this.loadDataError) {

            // Si no hay error, continuamos

            if (!success) {
                this.loadDataError = true;
                this.errorAlCargar();
            } else if (this.pendingTasks == 0) {
                // Si pendingTasks == 0 todas las cargas se han completado sin error
                this.contentLayout.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void setupToolbar() {

        if (!this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            return;
        }

        String title = this.promo == null ? getString(R.string.my_account_promo_fragment_title_new) : String.format(getString(R.string.my_account_promo_fragment_title_edit), this.promo.code != null ? this.promo.code : "");

        this.getMainActivity().getSupportActionBar().setTitle(title);
    }

    /**
     * The switch handlers only enable or disable the field; the typed value stays, and saving
     * ignores it while the switch is off.
     */
    private void onExpirationDateSwitchCheckedChanged() {
        this.expirationDateText.setEnabled(this.expirationDateSwitch.isChecked());
    }

    private void onMaxUsesSwitchCheckedChanged() {
        this.maxUsesText.setEnabled(this.maxUsesSwitch.isChecked());
    }

    private void onMaxUsesPerUserSwitchCheckedChanged() {
        this.maxUsesPerUserText.setEnabled(this.maxUsesPerUserSwitch.isChecked());
    }

    private void onNewChannelButtonClicked() {

        // Channels are compared by id, not by object, because the assigned ones and allChannels
        // come from separate API responses. Example: with all ids {1,2,3} and {2} assigned, the
        // dialog offers 1 and 3; with all three assigned, the message is shown instead.
        Set<Integer> idsExistentes = this.channels.stream().map(c -> c.id).collect(Collectors.toSet());

        // Añadimos los channel que no estén ya en la lista actual
        ArrayList<Channel> nuevosChannel = allChannels.stream().filter(c -> !idsExistentes.contains(c.id)).collect(Collectors.toCollection(ArrayList::new));

        if (nuevosChannel.isEmpty()) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_promo_all_channels_selected));
            return;
        }

        // Shown through the child fragment manager so the dialog belongs to this fragment; the
        // selected channel is appended to the shared list and the adapter refreshed.
        FragmentManager fragmentManager = this.getChildFragmentManager();
        NewChannelDialog newChannelDialog = new NewChannelDialog(nuevosChannel);
        newChannelDialog.setOnChannelSelectedListener(channel -> {
            PromoFragment.this.channels.add(channel);
            PromoFragment.this.channelsAdapter.notifyDataSetChanged();
        });

        newChannelDialog.show(fragmentManager, null);
    }

    private View.OnClickListener onSaveButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Validar
            ValidarResult validarResult = validar();

            if (validarResult.ok) {

                // Creamos una nueva promo donde se almacenan los datos del formulario
                // (Realizamos las conversiones de datos en las propiedades)
                progressBar.setVisibility(View.VISIBLE);

                // A fresh Promo is filled from the widgets; when editing it carries the loaded
                // promo's id, otherwise the id keeps Promo's default.
                Promo promo = new Promo();

                if (PromoFragment.this.promo != null) {
                    promo.id = PromoFragment.this.promo.id;
                }

                promo.code = PromoFragment.this.codeText.getText().toString().trim();
                // Options that are switched off are sent as null, whatever the field or
                // expirationDate still holds.
                promo.expirationDate = PromoFragment.this.expirationDateSwitch.isChecked() ? PromoFragment.this.expirationDate : null;
                // validar has just checked the same trimmed text and rejected empty, null-parsing
                // and non-positive values for enabled limits.
                promo.maxUses = PromoFragment.this.maxUsesSwitch.isChecked() ? Numero.parseInt(PromoFragment.this.maxUsesText.getText().toString().trim()) : null;
                promo.maxUsesPerUser = PromoFragment.this.maxUsesPerUserSwitch.isChecked() ? Numero.parseInt(PromoFragment.this.maxUsesPerUserText.getText().toString().trim()) : null;
                promo.discountPercent = Numero.parseDouble(PromoFragment.this.discountPercentText.getText().toString().trim());
                promo.isActive = PromoFragment.this.isActiveCheckBox.isChecked();
                promo.isPublic = PromoFragment.this.isPublicCheckBox.isChecked();
                promo.isOnlyNewUsers = PromoFragment.this.isOnlyNewUsersCheckBox.isChecked();
                // The same list the adapter shows, not a copy.
                promo.channels = PromoFragment.this.channels;

                PromoApi.storeUpdate(promo, (success, message, savedPromo) -> {

                    if (!PromoFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        return;
                    }

                    PromoFragment.this.progressBar.setVisibility(View.GONE);

                    if (success) {

                        // The returned promo replaces the form's one, so later saves carry its id,
                        // and the title and delete menu reflect it.
                        PromoFragment.this.promo = savedPromo;

                        PromoFragment.this.setupToolbar();

                        Toast.makeText(PromoFragment.this.getContext(), R.string.my_account_promo_fragment_save_ok, Toast.LENGTH_LONG).show();
                        setupMenu();
                    } else if (message != null) {

                        // A message from the API is shown as it is; the generic toast appears only
                        // when there is none.
                        MsgBox.showString(PromoFragment.this.getContext(), null, message);
                    } else {

                        Toast.makeText(PromoFragment.this.getContext(), R.string.my_account_promo_fragment_save_error, Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                // Shows the message of the first failed check; nothing is sent.
                MsgBox.showString(PromoFragment.this.getContext(), null, validarResult.mensaje);
            }
        }
    };

    /**
     * Outcome of validar: ok is true exactly when mensaje, the text of the first failed check, is
     * null.
     */
    private class ValidarResult {
        public boolean ok;
        public String mensaje;
    }

    /**
     * Checks run in a fixed order (code, expiration date, max uses, max uses per user, discount,
     * channels), and each runs only while no message is set, so only the first problem is
     * reported. Example: an empty code and no channels yield only the code message.
     */
    private ValidarResult validar() {

        ValidarResult result = new ValidarResult();

        if (StringUtils.isNullOrEmpty(this.codeText.getText().toString().trim())) {
            result.mensaje = getString(R.string.my_account_promo_fragment_validation_code_required);
        }

        if (result.mensaje == null && this.expirationDateSwitch.isChecked()) {
            // Turning the switch on is not enough; a date must also have been picked through the
            // selector.
            if (this.expirationDate == null) {
                result.mensaje = getString(R.string.my_account_promo_fragment_validation_expiration_date_required);
            }
        }

        if (result.mensaje == null && this.maxUsesSwitch.isChecked()) {

            String maxUsesStr = this.maxUsesText.getText().toString().trim();

            if (StringUtils.isNullOrEmpty(maxUsesStr)) {
                result.mensaje = getString(R.string.my_account_promo_fragment_validation_max_uses_required);
            } else {

                Integer maxUses = Numero.parseInt(maxUsesStr);

                // A null parse and a value of 0 or less share the same message; for example "0"
                // fails and "5" passes.
                if (maxUses == null || maxUses <= 0) {
                    result.mensaje = getString(R.string.my_account_promo_fragment_validation_max_uses_gt_0);
                }
            }
        }

        if (result.mensaje == null && this.maxUsesPerUserSwitch.isChecked()) {

            String maxUsesPerUserStr = this.maxUsesPerUserText.getText().toString().trim();

            if (StringUtils.isNullOrEmpty(maxUsesPerUserStr)) {
                result.mensaje = getString(R.string.my_account_promo_fragment_validation_max_uses_per_user_required);
            } else {

                Integer maxUsesPerUser = Numero.parseInt(maxUsesPerUserStr);

                if (maxUsesPerUser == null || maxUsesPerUser <= 0) {
                    result.mensaje = getString(R.string.my_account_promo_fragment_validation_max_uses_per_user_gt_0);
                }
            }
        }

        if (result.mensaje == null) {

            String discountPercentStr = this.discountPercentText.getText().toString().trim();
            if (StringUtils.isNullOrEmpty(discountPercentStr)) {
                result.mensaje = getString(R.string.my_account_promo_fragment_validation_discount_percent_required);
            } else {

                Double discountPercent = Numero.parseDouble(discountPercentStr);

                // Only a null parse or a value of zero or less is rejected.
                if (discountPercent == null || discountPercent <= 0) {
                    result.mensaje = getString(R.string.my_account_promo_fragment_validation_discount_percent_gt_0);
                }
            }
        }

        if (result.mensaje == null && this.channels.size() == 0) {
            result.mensaje = getString(R.string.my_account_promo_fragment_validation_channels_min);
        }

        result.ok = (result.mensaje == null);

        return result;
    }

    /**
     * Shown after the first failed load; the listener passed with the message navigates up,
     * leaving the screen because the form was never filled.
     */
    private void errorAlCargar() {

        MsgBox.showString(getContext(), null, getString(R.string.my_account_promo_fragment_load_error),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) PromoFragment.this.getActivity();
                        NavController navController = activity.getNavController();

                        navController.navigateUp();
                    }
                });
    }

    /**
     * Registered on the activity but tied to the view lifecycle owner at RESUMED, so the menu
     * shows only while this view is resumed and is removed along with it.
     */
    void setupMenu() {

        if (this.menuCreated) {
            return;
        }

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                menuInflater.inflate(R.menu.menu_my_account_promo_fragment, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                // Only the delete item is handled; the deletion itself runs only after the yes
                // button of the confirmation dialog.
                if (menuItem.getItemId() == R.id.menu_delete_promo) {

                    new AlertDialog.Builder(PromoFragment.this.getActivity()).setTitle(
                                    R.string.my_account_promo_fragment_delete_dialog_title)
                            .setMessage(R.string.my_account_promo_fragment_delete_dialog_message)
                            .setPositiveButton(
                                    R.string.general_yes, (dialog, which) -> deletePromo()
                            )
                            .setNegativeButton(R.string.general_no, null).show();

                    return true;
                }

                return false;
            }
        }, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        this.menuCreated = true;
    }

    /**
     * Reached only from the menu that setupMenu adds after a promo was loaded or saved, so promo
     * is set here.
     */
    private void deletePromo() {

        this.progressBar.setVisibility(View.VISIBLE);

        PromoApi.destroy(this.promo.id, (success, message) -> {

            if (!PromoFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                return;
            }

            this.progressBar.setVisibility(View.GONE);

            if (success) {

                // On success the user confirms the message and its listener navigates back, since
                // the promo has been deleted.
                MsgBox.showString(getContext(), null,
                        getString(R.string.my_account_promo_fragment_delete_dialog_success),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity) PromoFragment.this.getActivity()).getNavController().navigateUp();
                            }
                        });

            } else if (message != null) {

                MsgBox.showString(this.getContext(), null, message);

            } else {

                Toast.makeText(this.getContext(),
                        R.string.my_account_promo_fragment_delete_dialog_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists the promo's channels over the fragment's own list (the same reference); unlike the
     * dialog's adapter, it keeps the menu button, whose popup removes the row.
     */
    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        private ArrayList<Channel> channels;

        public ChannelsAdapter(ArrayList<Channel> channels) {
            this.channels = channels;
        }

        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_my_account_promo_channel, parent, false);

            return new ChannelViewHolder(view);
        }

        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            if (position < this.channels.size()) {

                holder.bind(this.channels.get(position));

                holder.menuButton.setOnClickListener(v -> {

                    PopupMenu popup = new PopupMenu(PromoFragment.this.getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu_my_account_promo_channel, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // Uses the holder's position at click time, not the bound position,
                            // because earlier removals shift rows; any popup item removes the row,
                            // since the item id is not checked.
                            ChannelsAdapter.this.channels.remove(holder.getAdapterPosition());
                            ChannelsAdapter.this.notifyDataSetChanged();

                            return true;
                        }
                    });
                    popup.show();
                });
            }
        }

        public int getItemCount() {
            return this.channels.size();
        }
    }
}
