/*
 * Shows one pick in a bottom sheet. The pick arrives as a serialized fragment argument and is
 * bound through PickViewHolderUtils.bindPickWithHeader with no click handlers. Its argument text
 * can be switched between the original and a translation that TranslationApi fetches once and
 * textTranslated then caches. Whether the translate and show-original links take part at all is
 * decided once in onViewCreated and kept in showTranslationLinks, which both display methods read.
 * When the pick has an image, Glide loads it and a tap opens the image destination.
 */
package lorvivik.ideappsolutions.com.ui.picks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.TranslationApi;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class PickBottomDialog extends BottomSheetDialogFragment {

    /**
     * Key under which newInstance stores the pick and onViewCreated reads it back; the two must
     * stay equal.
     */
    private static final String KEY_ARG_PICK = "pick";
    //
    private Pick pick;
    private TextView argumentText;
    private TextView translateLinkText;
    private TextView showOriginalLinkText;
    //
    private boolean showTranslationLinks;
    /**
     * Null means no translation has arrived yet, so the next tap on the translate link sends a
     * request.
     */
    private String textTranslated = null;

    // Constructors /////////////////////////////////////////////////////////////

    public static PickBottomDialog newInstance(Pick pick) {
        // Passing the pick through the arguments Bundle lets the fragment framework restore it
        // when it recreates the dialog, so Pick must be Serializable.
        PickBottomDialog dialog = new PickBottomDialog();
        //
        Bundle args = new Bundle();
        args.putSerializable(KEY_ARG_PICK, pick);
        dialog.setArguments(args);
        //
        return dialog;
    }

    // Overrides ////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_dialog_pick, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //
        pick = (Pick)getArguments().getSerializable(KEY_ARG_PICK);
        // isOwnPick is true, so setPickIsUnlocked marks the pick unlocked and its content is shown
        // without checking stored unlocks.
        PickViewHolderUtils.bindPickWithHeader(view, pick, true, null, null, null, null, null);
        //
        String pickLocale = pick.locale;
        // A signed-in viewer who is not the tipster gets their translations_locale. The tipster
        // keeps null, so no translation links appear on their own pick. Without user data the
        // device language is used.
        String deviceLocale = null;
        UserData userData = MainActivity.getUserData();
        if (userData != null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (!user.getUid().equals(pick.tipster.uid)) {
                deviceLocale = userData.translations_locale;
            }
        } else {
            deviceLocale = Locale.getDefault().getLanguage();
        }

        // Example: argument "Over 2.5", pick locale "es", viewer locale "en" gives true. Equal
        // locales or any empty value gives false.
        showTranslationLinks = !StringUtils.isNullOrEmpty(pick.argument) && !StringUtils.isNullOrEmpty(pickLocale) &&
                !StringUtils.isNullOrEmpty(deviceLocale) && !pickLocale.equals(deviceLocale);
        //
        translateLinkText = view.findViewById(R.id.translate_link_text);
        showOriginalLinkText = view.findViewById(R.id.show_original_link_text);
        argumentText = view.findViewById(R.id.pick_argument_text);

        // Starts on the original text, with the translate link shown when links are enabled.
        showOriginalText();

        translateLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches. A failed fetch leaves textTranslated null and the view
                // unchanged, so a later tap asks again. Once it succeeds, taps reuse the cached
                // text.
                if (textTranslated == null) {
                    TranslationApi.getPickTranslation(pick.id, new TranslationApi.TranslationListener() {
                        @Override
                        public void onComplete(boolean isSuccess, String respuesta) {
                            if (isSuccess) {
                                textTranslated = respuesta;
                                showTextTranslated();
                            }
                        }
                    });
                } else {
                    showTextTranslated();
                }
            }
        });

        showOriginalLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOriginalText();
            }
        });

        ImageView pickImageView = view.findViewById(R.id.pick_image);
        if (!StringUtils.isNullOrEmptyApi(pick.image)) {
            pickImageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(pick.image).centerCrop().into(pickImageView);
            pickImageView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("image", pick.image);
                NavHostFragment.findNavController(this).navigate(R.id.dest_image_view, bundle);
            });
        } else {
            pickImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the argument view when the text is empty. The two links are swapped only when
     * translation links are enabled.
     */
    private void showOriginalText() {
        if (!StringUtils.isNullOrEmpty(pick.argument)) {
            argumentText.setVisibility(View.VISIBLE);
            argumentText.setText(pick.argument);
        } else {
            argumentText.setVisibility(View.GONE);
        }
        if (showTranslationLinks) {
            translateLinkText.setVisibility(View.VISIBLE);
            showOriginalLinkText.setVisibility(View.GONE);
        }
    }

    /**
     * An empty translation hides the argument view rather than showing blank text.
     */
    private void showTextTranslated() {
        if (!StringUtils.isNullOrEmpty(textTranslated)) {
            argumentText.setVisibility(View.VISIBLE);
            argumentText.setText(textTranslated);
        } else {
            argumentText.setVisibility(View.GONE);
        }
        if (showTranslationLinks) {
            translateLinkText.setVisibility(View.GONE);
            showOriginalLinkText.setVisibility(View.VISIBLE);
        }
    }
}
