/*
 * Shows the account's profile form, loads it from the server, and saves edits back. onViewCreated
 * binds the views, hides the content, fills the sport spinner and only then fetches the account
 * data that fills the fields; tipster-only sections and the banner picker are enabled only when
 * the loaded account is a tipster. Images picked through the system chooser come back in
 * onActivityResult as scaled bitmaps kept in fields. On save they are written to temporary JPEG
 * files, sent with the form through UserApi.storeMyAccountData, and deleted in its callback. The
 * delete button asks for confirmation and then asks the server to send a deletion email.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.ImageUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Sport;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.sports.SportSpinnerAdapter;

/**
 * View fields are assigned in onViewCreated and used by the callbacks; image and tipster state
 * lives in the non-view fields below and is shared between loading, picking and saving.
 */
public class MyProfileFragment extends BaseFragment {

    /**
     * Passed to ImageUtils.decodeScaledBitmap as the size limit in onActivityResult: the first for
     * the user image, the second for the banner.
     */
    public static final int MAX_IMAGE_SIZE = 500, MAX_IMAGE_SIZE_BANNER = 2000;

    /**
     * Tell the two picker results apart in onActivityResult, so the two values must stay
     * different.
     */
    private static final int REQUEST_CODE_BANNER_IMAGE = 1, REQUEST_CODE_USER_IMAGE = 2;

    private View contentLayout, progressBar, sportLayout, tipsterDataLayout, tipsterDataLayout2;
    private FrameLayout bannerImageButton, userImageButton;
    private ImageView bannerImage, tipsterPremiumTypeImage, userImage;
    private TextView usernameLabel;
    private EditText aliasText, biographyText, nameText, serviceDescriptionMarketText,
            serviceDescriptionPicksText, serviceDescriptionPublishingTimeText, serviceDescriptionServiceText,
            serviceDescriptionStakeText;
    private Spinner sportIdSpinner;
    private TextInputEditText facebookUrlText, instagramUrlText, telegramUrlText, twitterUrlText;
    private TextInputLayout facebookUrlTextLayout, instagramUrlTextLayout, telegramUrlTextLayout, twitterUrlTextLayout;

    /**
     * Copied from the loaded account; it stays false until a load succeeds, so until then the
     * banner picker does nothing and a save sends only name and alias.
     */
    private boolean isTipster;
    /**
     * This list is handed to SportSpinnerAdapter to fill and is later searched to find the
     * account's sport; initSportIdSpinner replaces it with a new instance each time.
     */
    private ArrayList<Sport> sports;
    /**
     * Set only by onActivityResult and not cleared after a save, so every later save uploads the
     * last picked images again.
     */
    private Bitmap bannerBitmap, userBitmap;
    /**
     * Point at temporary JPEGs only between encoding in a save and that save's server callback.
     */
    private File bannerFile, userFile;

    /**
     * Builds a UserData from the form, uploads it with any newly picked images and reports the
     * outcome.
     */
    private View.OnClickListener onSaveButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            UserData myAccountData = new UserData();
            myAccountData.isTipster = isTipster;
            myAccountData.name = nameText.getText().toString();
            myAccountData.alias = aliasText.getText().toString();
            // Tipster-only fields are read only for tipsters; for other accounts they are left as
            // new UserData sets them.
            if (myAccountData.isTipster) {
                // The spinner's adapter holds Sport objects, so the selected item is cast to read
                // its id.
                myAccountData.sportId = ((Sport)sportIdSpinner.getSelectedItem()).id;
                myAccountData.twitterUrl = twitterUrlText.getText().toString();
                myAccountData.telegramUrl = telegramUrlText.getText().toString();
                myAccountData.instagramUrl = instagramUrlText.getText().toString();
                myAccountData.facebookUrl = facebookUrlText.getText().toString();
                myAccountData.biography = biographyText.getText().toString();
                myAccountData.serviceDescriptionService = serviceDescriptionServiceText.getText().toString();
                myAccountData.serviceDescriptionMarket = serviceDescriptionMarketText.getText().toString();
                myAccountData.serviceDescriptionPicks = serviceDescriptionPicksText.getText().toString();
                myAccountData.serviceDescriptionPublishingTime = serviceDescriptionPublishingTimeText.getText().toString();
                myAccountData.serviceDescriptionStake = serviceDescriptionStakeText.getText().toString();
            }

            // The progress bar is shown over the form, which stays visible, until the server
            // answers.
            progressBar.setVisibility(View.VISIBLE);

            // Clears file references left from an earlier save.
            bannerFile = null;
            userFile = null;
            try {
                // Encoding runs in order, banner first: if the banner write throws, bannerFile
                // stays null and the user image is not tried; if only the user image write throws,
                // the banner file is still sent.
                if (bannerBitmap != null) {
                    bannerFile = ImageUtils.bitmapToJpgTempFile(getContext(), bannerBitmap);
                }

                if (userBitmap != null) {
                    userFile = ImageUtils.bitmapToJpgTempFile(getContext(), userBitmap);
                }
            }
            catch (Exception ignored) {
            }

            // A null file tells the API that image was not changed; the callback reports success
            // and an optional server message.
            UserApi.storeMyAccountData(myAccountData, bannerFile, userFile, (success, alertMessage) -> {
                /*
                 * Ponemos en el if por si el usuario se salió de la activity
                 */
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    progressBar.setVisibility(View.GONE);

                    // On failure a server message is shown in a dialog when present; otherwise a
                    // generic toast is shown.
                    if (success) {
                        Toast.makeText(getContext(), getString(R.string.my_profile_fragment_save_ok), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (alertMessage != null) {
                            MsgBox.showString(getContext(), null, alertMessage);
                        }
                        else {
                            Toast.makeText(getContext(), getString(R.string.my_profile_fragment_save_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // The temp files are removed whether or not the user has left.
                if (bannerFile != null) {
                    // Each temp file is deleted and its field reset, so the next save starts
                    // without references to removed files.
                    bannerFile.delete();
                    bannerFile = null;
                }
                if (userFile != null) {
                    userFile.delete();
                    userFile = null;
                }
            });
        }
    };
    /**
     * Nothing is sent until the user answers yes in the confirmation dialog.
     */
    private View.OnClickListener onDeleteAccountButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String confirm = getString(R.string.my_profile_frament_delete_account_confirm);
            MsgBox.showYesNo(getContext(), null, confirm, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);

                    // The call only asks the server for a deletion email; the success dialog tells
                    // the user so, and the screen stays open.
                    UserApi.sendDeleteAccountEmail((success, alertMessage) -> {
                        // Same lifecycle guard as in the save callback, so the progress bar and
                        // messages are touched only while the fragment is still alive.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                            progressBar.setVisibility(View.GONE);

                            if (success) {
                                MsgBox.showString(getContext(), null, getString(R.string.my_profile_frament_delete_account_success));
                            }
                            else {
                                Toast.makeText(getContext(), getString(R.string.my_profile_frament_delete_account_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * A public no-argument constructor lets the system re-create the fragment.
     */
    public MyProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentUtils.setTitleFromStringId(this, R.string.dest_my_profile);

        sportLayout = view.findViewById(R.id.sport_layout);
        tipsterDataLayout = view.findViewById(R.id.tipster_data_layout);
        tipsterDataLayout2 = view.findViewById(R.id.tipster_data_layout_2);
        progressBar = view.findViewById(R.id.progress_bar);
        contentLayout = view.findViewById(R.id.content_layout);
        usernameLabel = view.findViewById(R.id.user_name_label);
        bannerImage = view.findViewById(R.id.banner_image);
        bannerImageButton = view.findViewById(R.id.banner_image_button);
        // The image and its overlay button open the same picker, so either tap target works.
        bannerImage.setOnClickListener(view1 -> selectBannerImage());
        bannerImageButton.setOnClickListener(view1 -> selectBannerImage());
        userImage = view.findViewById(R.id.user_image);
        userImageButton = view.findViewById(R.id.user_image_button);
        userImage.setOnClickListener(view1 -> selectUserImage());
        userImageButton.setOnClickListener(view1 -> selectUserImage());
        tipsterPremiumTypeImage = view.findViewById(R.id.tipster_premium_type_image);
        nameText = view.findViewById(R.id.name_text);
        aliasText = view.findViewById(R.id.alias_text);
        sportIdSpinner = view.findViewById(R.id.sport_id_spinner);
        twitterUrlTextLayout = view.findViewById(R.id.twitter_url_text_layout);
        twitterUrlText = view.findViewById(R.id.twitter_url_text);
        telegramUrlTextLayout = view.findViewById(R.id.telegram_url_text_layout);
        telegramUrlText = view.findViewById(R.id.telegram_url_text);
        instagramUrlTextLayout = view.findViewById(R.id.instagram_url_text_layout);
        instagramUrlText = view.findViewById(R.id.instagram_url_text);
        facebookUrlTextLayout = view.findViewById(R.id.facebook_url_text_layout);
        facebookUrlText = view.findViewById(R.id.facebook_url_text);
        biographyText = view.findViewById(R.id.biography_text);
        serviceDescriptionServiceText = view.findViewById(R.id.service_description_service_text);
        serviceDescriptionMarketText = view.findViewById(R.id.service_description_market_text);
        serviceDescriptionPicksText = view.findViewById(R.id.service_description_picks_text);
        serviceDescriptionStakeText = view.findViewById(R.id.service_description_stake_text);
        serviceDescriptionPublishingTimeText = view.findViewById(R.id.service_description_publishing_time_text);
        // Both buttons use the listener fields declared above, which read the views bound here.
        view.findViewById(R.id.save_button).setOnClickListener(onSaveButtonClicked);
        view.findViewById(R.id.delete_account_button).setOnClickListener(onDeleteAccountButtonClicked);

        // The form stays hidden behind the progress bar until both loads succeed; any failure goes
        // to errorAlCargar instead.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        // Sports are loaded first because filling the form searches the sports list for the
        // account's sport id.
        initSportIdSpinner((success, e) -> {
            if (success) {
                UserApi.getMyAccountData(true, true, (accountLoaded, myAccountData) -> {
                    if (accountLoaded) {
                        /*
                         * Ponemos en el if por si el usuario se salió de la activity
                         */
                        if (FragmentUtils.isSafe(this)) {
                            // An empty banner URL clears the image rather than leaving a stale
                            // one.
                            if (!TextUtils.isEmpty(myAccountData.bannerImage)) {
                                Glide.with(this).load(myAccountData.bannerImage).centerCrop().into(bannerImage);
                            }
                            else {
                                bannerImage.setImageBitmap(null);
                            }
                            if (!TextUtils.isEmpty(myAccountData.image)) {
                                Glide.with(this).load(myAccountData.image).circleCrop().into(userImage);
                            }
                            else {
                                // Without a user image URL, the bundled default picture is shown
                                // with the same circle crop.
                                Glide.with(this).load(R.drawable.ic_default_picture).circleCrop().into(userImage);
                            }
                            usernameLabel.setText(myAccountData.name);
                            // The premium badge is shown only for a tipster who is premium and has
                            // a premium type id; otherwise it is hidden.
                            boolean hasPremimumTypeImage = myAccountData.isTipster && myAccountData.isPremium && myAccountData.tipsterPremiumTypeId != null;
                            tipsterPremiumTypeImage.setVisibility(hasPremimumTypeImage ? View.VISIBLE : View.GONE);
                            if (hasPremimumTypeImage) {
                                Glide.with(this).load(myAccountData.tipsterPremiumTypeImage).into(tipsterPremiumTypeImage);
                            }
                            nameText.setText(myAccountData.name);
                            aliasText.setText(myAccountData.alias);

                            // From here on isTipster gates the banner picker and which fields the
                            // save sends.
                            isTipster = myAccountData.isTipster;

                            if (isTipster) {
                                // The first sport whose id matches is selected; with no match the
                                // spinner keeps its current item.
                                Sport sport = sports.stream().filter(it -> it.id == myAccountData.sportId).findFirst().orElse(null);
                                if (sport != null) {
                                    int sportIdx = sports.indexOf(sport);
                                    sportIdSpinner.setSelection(sportIdx < 0 ? 0 : sportIdx);
                                }
                                twitterUrlText.setText(myAccountData.twitterUrl);
                                telegramUrlText.setText(myAccountData.telegramUrl);
                                instagramUrlText.setText(myAccountData.instagramUrl);
                                facebookUrlText.setText(myAccountData.facebookUrl);
                                biographyText.setText(myAccountData.biography);
                                serviceDescriptionServiceText.setText(myAccountData.serviceDescriptionService);
                                serviceDescriptionMarketText.setText(myAccountData.serviceDescriptionMarket);
                                serviceDescriptionPicksText.setText(myAccountData.serviceDescriptionPicks);
                                serviceDescriptionStakeText.setText(myAccountData.serviceDescriptionStake);
                                serviceDescriptionPublishingTimeText.setText(myAccountData.serviceDescriptionPublishingTime);
                                // Called after the social link texts are set so their starting
                                // hints reflect the loaded values; non-tipsters never get these
                                // listeners.
                                initSocialNetworkEditTexts();
                            }

                            // The banner button and both tipster sections follow the same flag, so
                            // non-tipsters see only name, alias and user image.
                            bannerImageButton.setVisibility(isTipster ? View.VISIBLE : View.GONE);
                            tipsterDataLayout.setVisibility(isTipster ? View.VISIBLE : View.GONE);
                            tipsterDataLayout2.setVisibility(isTipster ? View.VISIBLE : View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // Both failure paths, sports or account, end in the same error dialog.
                        errorAlCargar();
                    }
                });
            }
            else {
                errorAlCargar();
            }
        });
    }

    /**
     * For non-tipsters the tap is ignored, which also covers taps made before the account has
     * loaded.
     */
    private void selectBannerImage() {
        if (isTipster) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picked image comes back in onActivityResult under the banner request code.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.my_profile_fragment_select_background_image)), REQUEST_CODE_BANNER_IMAGE);
        }
    }

    private void selectUserImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.my_profile_fragment_select_user_image)), REQUEST_CODE_USER_IMAGE);
    }

    /**
     * The completion listener is handed to fillSports, and onViewCreated uses it to start the
     * account load.
     */
    private void initSportIdSpinner(CompletionListener listener) {
        this.sports = new ArrayList<>();

        SportSpinnerAdapter sportAdapter = new SportSpinnerAdapter(getContext(), sports);
        sportAdapter.fillSports(null, listener);

        sportIdSpinner.setAdapter(sportAdapter);
        // The selection listener does nothing; the chosen sport is read only when saving.
        sportIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void initSocialNetworkEditTexts() {
        /*
         * Se llama a updateSocialNetworkHint con false para que muestre el hint adecuado en
         * caso de que estemos editando un perfil y ya existan datos.
         */
        updateTwitterHint(false);
        updateTelegramHint(false);
        updateFacebookHint(false);
        updateInstagramHint(false);

        // Each focus listener swaps the hint as the field gains or loses focus.
        twitterUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateTwitterHint(hasFocus);
            }
        });

        telegramUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateTelegramHint(hasFocus);
            }
        });

        facebookUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateFacebookHint(hasFocus);
            }
        });

        instagramUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateInstagramHint(hasFocus);
            }
        });
    }

    private void updateTwitterHint(boolean hasFocus) {
        // The four wrappers differ only in the layout, field and the two hint texts they pass.
        updateSocialNetworkHint(twitterUrlTextLayout, twitterUrlText, "https://twitter.com/...", "Twitter", hasFocus);
    }

    private void updateTelegramHint(boolean hasFocus) {
        updateSocialNetworkHint(telegramUrlTextLayout, telegramUrlText, "https://t.me/...", "Telegram", hasFocus);
    }

    private void updateFacebookHint(boolean hasFocus) {
        updateSocialNetworkHint(facebookUrlTextLayout, facebookUrlText, "https://www.facebook.com/...", "Facebook", hasFocus);
    }

    private void updateInstagramHint(boolean hasFocus) {
        updateSocialNetworkHint(instagramUrlTextLayout, instagramUrlText, "https://instagram.com/...", "Instagram", hasFocus);
    }

    /**
     * Shows the service name whenever the field is focused or holds text, and the URL pattern when
     * it is unfocused and blank. Example: unfocused with "  " gives the URL pattern because the
     * text is trimmed first; unfocused with "abc" gives the service name.
     */
    private void updateSocialNetworkHint(TextInputLayout layout, TextInputEditText text, String emptyHint, String filledHint, boolean hasFocus) {
        if (hasFocus || !StringUtils.isNullOrEmpty(text.getText().toString().trim())) {
            layout.setHint(filledHint);
        }
        else {
            layout.setHint(emptyHint);
        }
    }

    /**
     * Ends the load with a dialog whose button navigates back; nothing is shown if the fragment is
     * no longer safe to use.
     */
    private void errorAlCargar() {
        if (!FragmentUtils.isSafe(this)) {
            return;
        }

        MsgBox.showString(getContext(), null, getString(R.string.my_profile_fragment_load_error), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).getNavController().navigateUp();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and results without data leave the current images unchanged.
        if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_BANNER_IMAGE:
                    try {
                        Uri bannerImageUri = data.getData();
                        // The banner is decoded under the larger limit; if decoding or display
                        // throws, the earlier bitmap and preview are kept.
                        bannerBitmap = ImageUtils.decodeScaledBitmap(getContext(), bannerImageUri, MAX_IMAGE_SIZE_BANNER);
                        Glide.with(this).load(bannerBitmap).centerCrop().into(bannerImage);
                    }
                    catch (Exception e) {
                    }
                    break;
                case REQUEST_CODE_USER_IMAGE:
                    try {
                        Uri userImageUri = data.getData();
                        // The user image uses the smaller limit and the same circle crop as the
                        // loaded picture.
                        userBitmap = ImageUtils.decodeScaledBitmap(getContext(), userImageUri, MAX_IMAGE_SIZE);
                        Glide.with(this).load(userBitmap).circleCrop().into(userImage);
                    }
                    catch (Exception e) {
                    }
                    break;
            }
        }
    }
}
