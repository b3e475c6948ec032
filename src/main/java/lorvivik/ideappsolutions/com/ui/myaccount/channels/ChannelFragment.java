/*
 * Edits one channel or creates a new one. When the arguments carry a positive channel id,
 * onCreateView builds a stub Channel from them, and onViewCreated hides the form behind the
 * progress bar until ChannelApi.show fills it; with no id the empty form shows at once. The form
 * fields, an image picked through a system chooser and the prices list feed the save listener,
 * which sends them to ChannelApi.storeUpdate and then holds the channel it returns. The prices
 * list is shared by the fragment and PriceAdapter, so prices added through NewPriceDialog and rows
 * removed from the row popup both change what is saved. A delete option appears only for loaded
 * free channels and calls ChannelApi.destroy.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.channels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.ImageUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.models.Price;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class ChannelFragment extends Fragment {
    /**
     * Request code sent with the chooser intent; onActivityResult ignores results carrying any
     * other code.
     */
    public static final int REQUEST_CODE_IMAGE = 1;

    public static final String KEY_ARG_CHANNEL_ID = "KEY_ARG_CHANNEL_ID";
    public static final String KEY_ARG_CHANNEL_NAME = "channelName";
    public static final String KEY_ARG_CHANNEL_IMAGE = "channelImage";
    /**
     * Limit handed to ImageUtils.decodeScaledBitmap when the picked image is decoded.
     */
    public static final int MAX_IMAGE_SIZE_CHANNEL = 250;

    private View contentLayout;
    private View progressBar;
    private View imageLayout;
    private ImageView imageView;
    private EditText nameText;
    private EditText descriptionText;
    private CheckBox isPremiumCheckBox;
    private ImageButton newPriceButton;
    private View pricesLayout;
    private RecyclerView pricesRecyclerView;
    private PriceAdapter priceAdapter;

    /**
     * The same list instance is given to PriceAdapter and to ChannelApi.storeUpdate, so it must be
     * changed in place (clear, addAll, add, remove) and never reassigned, or the adapter would
     * keep showing the old list.
     */
    private ArrayList<Price> prices = new ArrayList<>();

    /**
     * Null while creating a new channel; otherwise a stub built from the arguments, then the
     * loaded channel, then the channel returned by each successful save.
     */
    private Channel channel;
    /**
     * Scaled picture the user picked; it stays null until a pick succeeds, and then save sends no
     * image file.
     */
    private Bitmap bitmap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getInt returns 0 when the key is absent, so missing arguments or a missing id mean a new
        // channel. For example, id 7 from the list screen yields a stub with id 7 plus its name
        // and image, so the toolbar can show them before the full load.
        int channelId = args != null ? args.getInt(KEY_ARG_CHANNEL_ID) : 0;
        if (channelId > 0) {
            channel = new Channel();
            channel.id = channelId;
            channel.name = args.getString(KEY_ARG_CHANNEL_NAME);
            channel.image = args.getString(KEY_ARG_CHANNEL_IMAGE);
        }
        return inflater.inflate(R.layout.fragment_my_account_channel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageLayout = view.findViewById(R.id.image_layout);
        imageLayout.setOnClickListener(v -> onImageLayoutClicked());
        imageView = view.findViewById(R.id.image);
        imageView.setOnClickListener(v -> onImageLayoutClicked());
        nameText = view.findViewById(R.id.name_text);
        descriptionText = view.findViewById(R.id.description_text);
        isPremiumCheckBox = view.findViewById(R.id.is_premium_checkbox);
        // The premium checkbox controls whether the prices section is shown.
        isPremiumCheckBox.setOnClickListener(v -> onIsPremiumCheckBoxClicked());
        newPriceButton = view.findViewById(R.id.new_price_button);
        newPriceButton.setOnClickListener(v -> onNewPriceButtonClicked());
        pricesLayout = view.findViewById(R.id.prices_layout);
        // Hidden until the premium checkbox is checked, either by the user or by a loaded channel
        // that is not free.
        pricesLayout.setVisibility(View.GONE);
        pricesRecyclerView = view.findViewById(R.id.prices_recycler_view);
        pricesRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        pricesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        priceAdapter = new PriceAdapter(prices);
        pricesRecyclerView.setAdapter(priceAdapter);
        Button saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(onSaveButtonClicked);
        // Only premium users see the checkbox, but its checked state still decides isFree on save
        // even while it is hidden.
        UserData userData = MainActivity.getUserData();
        isPremiumCheckBox.setVisibility(userData.isPremium ? View.VISIBLE : View.GONE);
        progressBar = view.findViewById(R.id.progress_bar);
        contentLayout = view.findViewById(R.id.content_layout);
        // New channel: show the empty form at once. Existing channel: keep the form hidden behind
        // the progress bar until the full channel loads.
        if (channel == null) {
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            ChannelApi.show(channel.id, (ok, loadedChannel) -> {
                // The response can arrive after the fragment has left the screen;
                // FragmentUtils.isSafe guards all the view updates below.
                if (!FragmentUtils.isSafe(this)) {
                    return;
                }
                if (ok) {
                    channel = loadedChannel;
                    Glide.with(this).load(channel.image).centerCrop().into(imageView);
                    // The image view replaces the pick-image placeholder only when the loaded
                    // channel has an image URL.
                    if (!StringUtils.isNullOrEmpty(channel.image)) {
                        imageView.setVisibility(View.VISIBLE);
                        imageLayout.setVisibility(View.GONE);
                    }
                    nameText.setText(channel.name);
                    descriptionText.setText(channel.description);
                    // A channel's paid status is shown but locked once the channel exists.
                    // setChecked does not fire the click listener, so the handler is called
                    // directly to sync the prices section.
                    isPremiumCheckBox.setChecked(!channel.isFree);
                    isPremiumCheckBox.setEnabled(false);
                    onIsPremiumCheckBoxClicked();
                    // Refill the shared list in place so the adapter sees the loaded prices.
                    prices.clear();
                    prices.addAll(channel.prices);
                    priceAdapter.notifyDataSetChanged();
                    setupToolbar();
                    contentLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // The options menu, and with it the delete option, is offered only for free
                    // channels.
                    setHasOptionsMenu(channel.isFree);
                }
                else {
                    errorAlCargar();
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
    }

    /**
     * Sets the activity toolbar from the held channel, or from the default image and title when
     * there is none. It acts only once the lifecycle has reached CREATED. Because it is called
     * from onAttach, onResume and after each load or save, the toolbar tracks the channel's
     * current name and image.
     */
    private void setupToolbar() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (channel != null) {
                String imageUrl = channel.image;
                String title = channel.name;
                mainActivity.setupToolbarImageText(getContext(), imageUrl, title, null);
            }
            else {
                mainActivity.setupToolbarImageText(getContext(), App.defaultChannelImageUrl(), getString(R.string.my_account_channel_fragment_title), null);
            }
        }
    }

    private void onIsPremiumCheckBoxClicked() {
        pricesLayout.setVisibility(isPremiumCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens a system chooser for any image type; the result arrives in onActivityResult under
     * REQUEST_CODE_IMAGE.
     */
    private void onImageLayoutClicked() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.my_account_channel_fragment_select_image)), REQUEST_CODE_IMAGE);
    }

    /**
     * Shows NewPriceDialog in the child fragment manager; its OK callback appends the price to the
     * shared list through onNewPrice.
     */
    private void onNewPriceButtonClicked() {
        FragmentManager fm = getChildFragmentManager();
        NewPriceDialog newPriceDialog = new NewPriceDialog();
        newPriceDialog.setOnOkButtonClickedListener(new NewPriceDialog.OnOkButtonClickedListener() {
            @Override
            public void onOkButtonClicked(Price price) {
                onNewPrice(price);
            }
        });
        newPriceDialog.show(fm, null);
    }

    private void onNewPrice(Price price) {
        prices.add(price);
        priceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that returns data is handled. If decoding throws, the exception
        // is caught and the previous bitmap and image stay as they were.
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_IMAGE) {
                try {
                    Uri uri = data.getData();
                    // The bitmap is only kept here; it is encoded to a JPG temp file when save
                    // runs.
                    bitmap = ImageUtils.decodeScaledBitmap(getContext(), uri, MAX_IMAGE_SIZE_CHANNEL);
                    Glide.with(this).load(bitmap).centerCrop().into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                    imageLayout.setVisibility(View.GONE);
                }
                catch (Exception ex) {}
            }
        }
    }

    private View.OnClickListener onSaveButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When validation fails, its message is shown and nothing is sent.
            ValidarResult v = validar();
            if (v.ok) {
                progressBar.setVisibility(View.VISIBLE);
                // A fresh Channel is sent. When a channel is held, its id is copied so the request
                // refers to it; otherwise the id keeps its default.
                Channel channel = new Channel();
                if (ChannelFragment.this.channel != null) {
                    channel.id = ChannelFragment.this.channel.id;
                }
                channel.name = nameText.getText().toString().trim();
                channel.description = descriptionText.getText().toString().trim();
                channel.isFree = !isPremiumCheckBox.isChecked();
                // The temp file is kept in a field so the response callback can delete it after
                // the request, whether it succeeded or failed, inside the callback's lifecycle
                // check.
                imageFile = null;
                try {
                    if (bitmap != null) {
                        imageFile = ImageUtils.bitmapToJpgTempFile(getContext(), bitmap);
                    }
                }
                catch (Exception ex) {}
                ChannelApi.storeUpdate(channel, imageFile, prices, (ok, mensaje, savedChannel) -> {
                    // UI updates and temp-file cleanup run only while the fragment lifecycle is at
                    // least CREATED.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        progressBar.setVisibility(View.GONE);
                        if (ok) {
                            // Later saves copy their id from this returned channel.
                            ChannelFragment.this.channel = savedChannel;
                            setupToolbar();
                            Toast.makeText(getContext(), R.string.my_account_channel_fragment_save_ok, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // A server message, when present, is shown in a dialog; otherwise a
                            // generic error toast appears.
                            if (mensaje != null) {
                                MsgBox.showString(getContext(), null, mensaje);
                            }
                            else {
                                Toast.makeText(getContext(), R.string.my_account_channel_fragment_save_error, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (imageFile != null) {
                            imageFile.delete();
                            imageFile = null;
                        }
                    }
                });
            }
            else {
                MsgBox.showString(getContext(), null, v.mensaje);
            }
        }
    };
    private File imageFile;

    /**
     * Checks the trimmed name first, then the trimmed description, so when both are blank only the
     * name message is set. ok is true exactly when no message was set.
     */
    private ValidarResult validar() {
        ValidarResult r = new ValidarResult();
        String name = nameText.getText().toString().trim();
        String description = descriptionText.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(name)) {
            r.mensaje = getString(R.string.my_account_channel_fragment_validation_name);
        }
        else if (StringUtils.isNullOrEmpty(description)) {
            r.mensaje = getString(R.string.my_account_channel_fragment_validation_description);
        }
        r.ok = (r.mensaje == null);
        if (r.ok) {
            r.channel = (channel != null) ? channel : new Channel();
            r.channel.name = name;
            r.channel.description = description;
        }
        return r;
    }

    /**
     * Result of validar: ok, the message to show when not ok, and, when ok, a channel carrying the
     * trimmed name and description.
     */
    private class ValidarResult {
        public boolean ok;
        public String mensaje;
        public Channel channel;
    }

    // PriceAdapter

    private class PriceAdapter extends RecyclerView.Adapter<PriceViewHolder> {
        /**
         * Holds the fragment's prices list itself rather than a copy.
         */
        private ArrayList<Price> prices;

        public PriceAdapter(ArrayList<Price> prices) {
            this.prices = prices;
        }

        @NonNull
        @Override
        public PriceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_price, parent, false);
            return new PriceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PriceViewHolder holder, int position) {
            // Skips positions past the end of the list.
            if (position < prices.size()) {
                Price price = prices.get(position);
                holder.bind(price);
                // Each row's menu button opens a popup. Any item chosen there removes the row at
                // the holder's adapter position, read at click time so that earlier removals do
                // not point it at the wrong row.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(getContext(), view);
                        popup.getMenuInflater().inflate(R.menu.popup_menu_channel_price, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                prices.remove(holder.getAdapterPosition());
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return prices.size();
        }
    }

    // Opciones
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Runs only after setHasOptionsMenu(true), which happens once a free channel has loaded.
        inflater.inflate(R.menu.menu_my_account_channel_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Delete asks for confirmation first; only the Yes button calls deleteChannel.
        if (item.getItemId() == R.id.menu_delete_channel) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.my_account_channel_fragment_delete_dialog_title)
                    .setMessage(R.string.my_account_channel_fragment_delete_dialog_message)
                    .setPositiveButton(R.string.general_yes, (dialog, which) -> deleteChannel())
                    .setNegativeButton(R.string.general_no, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reachable only from the menu, which appears only after a channel has loaded, so channel is
     * set here. On success the user confirms a message and the screen navigates up; on failure the
     * server message or a generic toast is shown.
     */
    private void deleteChannel() {
        progressBar.setVisibility(View.VISIBLE);
        ChannelApi.destroy(channel.id, (ok, mensaje) -> {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                progressBar.setVisibility(View.GONE);
                if (ok) {
                    MsgBox.showString(getContext(), null, getString(R.string.my_account_channel_fragment_delete_dialog_success), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity)getActivity()).getNavController().navigateUp();
                        }
                    });
                }
                else {
                    if (mensaje != null) {
                        MsgBox.showString(getContext(), null, mensaje);
                    }
                    else {
                        Toast.makeText(getContext(), R.string.my_account_channel_fragment_delete_dialog_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Used when loading fails: the message's button navigates back up, since the form was never
     * filled.
     */
    private void errorAlCargar() {
        MsgBox.showString(getContext(), null, getString(R.string.my_account_channel_fragment_load_error), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).getNavController().navigateUp();
            }
        });
    }
}
