/*
 * Shows a dialog in which the signed-in user writes a post with a title, a description and an
 * optional picture, and then publishes it. Picking a picture goes through the system chooser, and
 * the decoded bitmap is kept in a field until publish. Publish first checks the fields. When a
 * picture is attached it is uploaded as a JPEG to Firebase Storage, its download URL is fetched,
 * and then the post is stored through ActivityApi; without a picture it is stored directly.
 * newInstance must run first, because it sets the static listener that onDismiss later tells
 * whether the post was stored.
 */
package lorvivik.ideappsolutions.com.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ActivityApi;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Activity;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class NewPostDialog extends DialogFragment
{

    /**
     * Static, so each call to newInstance replaces the listener for every instance of this class.
     * onDismiss calls it with the outcome.
     */
    private static NewPostDialogListener listener;

    /**
     * Set by newInstance; onDismiss reads it to decide whether to call the listener or to dismiss
     * again.
     */
    private static boolean inicializado;

    private static final int REQUEST_CODE_IMAGE_PICKER = 1;

    //Layout dialog
    private TextInputLayout titleTextLayout;

    private TextInputLayout descriptionTextLayout;

    private TextView removeImageLink;
    private ImageView image;

    private ProgressDialog progressDialog;

    /**
     * Becomes true only after ActivityApi reports success, so onDismiss tells the listener false
     * when the user closes the dialog or a step fails.
     */
    private boolean dialogOk = false;

    /**
     * Picture chosen by the user; null means the post is published without a picture.
     */
    private Bitmap bmp;

    //Listener methods
    private OnClickListener addImageButtonClickListener = new OnClickListener() {
        // Asks any app that can provide an image; the result arrives in onActivityResult under
        // REQUEST_CODE_IMAGE_PICKER.
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Selecciona una imagen"), REQUEST_CODE_IMAGE_PICKER);
        }
    };

    private OnClickListener removeImageLinkClickListener = new OnClickListener() {
        public void onClick(View v) {

            bmp = null;
            image.setVisibility(View.GONE);
            removeImageLink.setVisibility(View.GONE);

        }
    };

    private OnClickListener publishButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            final String title = titleTextLayout.getEditText().getText().toString();
            final String description = descriptionTextLayout.getEditText().getText().toString();

            // When validar fails it has already marked the empty field, so nothing more happens
            // here.
            if (validar(title, description)) {
                // Shown before the asynchronous work starts; every later outcome either dismisses
                // it or calls a helper that does.
                progressDialog.show(getChildFragmentManager(), null);

                final long timestamp = Fecha.systemTimeMillis();

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null)
                {
                    if(bmp != null) {

                        // Each picture is stored under the user's id and named by the publish
                        // timestamp, for example users/<uid>/activity/1700000000000.jpg.
                        final StorageReference storageRef = FirebaseStorage.getInstance().getReference()
                                .child(String.format("users/%s/activity/%d.jpg", user.getUid(), timestamp));

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes the decoded bitmap as JPEG at quality 90 whatever format the
                        // picked file had.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] data = baos.toByteArray();

                        storageRef.putBytes(data)
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // The URL can only be requested after the upload has
                                        // finished, so the post is stored from inside this nested
                                        // callback.
                                        storageRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Uri> task) {
                                                if (task.isSuccessful()) {
                                                    String url = task.getResult().toString();
                                                    storePost(title, description, url);
                                                } else {
                                                    errorAlSubirImagen();
                                                }
                                            }
                                        });
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // An upload failure hides the progress dialog and keeps
                                        // this dialog open, so the user can try again.
                                        errorAlSubirImagen();
                                    }
                                });
                    }
                    else {
                        // A post without a picture is stored with a null image field.
                        storePost(title, description, null);
                    }

                } else {
                    errorAlGuardarPost();
                }
            }
        }
    };

    //NewPostDialog
    public interface NewPostDialogListener {
        void onDialogClosed(boolean ok);
    }

    /**
     * Stores the listener in the static field before creating the fragment, so onCreate finds it
     * set.
     */
    public static NewPostDialog newInstance(NewPostDialogListener listener) {
        NewPostDialog.listener = listener;
        inicializado = true;
        return new NewPostDialog();
    }

    //Lifecycle methods
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismisses again only when the dialog was never set up through newInstance; otherwise
        // tells the listener whether the post was stored.
        if (!inicializado) {
            dismiss();
        } else {
            listener.onDialogClosed(dialogOk);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this dialog's own picker request that carries data
        // replaces the picture.
        if (requestCode == REQUEST_CODE_IMAGE_PICKER && data != null && resultCode == android.app.Activity.RESULT_OK)
        {
            try {
                Uri selectedImage = data.getData();

                // The stream is closed as soon as decoding ends, before the preview is shown
                // together with the link that removes it.
                try (InputStream imageStream = getContext().getContentResolver().openInputStream(selectedImage)) {
                    bmp = BitmapFactory.decodeStream(imageStream);
                }
                image.setImageBitmap(bmp);

                image.setVisibility(View.VISIBLE);
                removeImageLink.setVisibility(View.VISIBLE);

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created without newInstance has no listener, so it closes itself at once.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_new_post, null);

        this.titleTextLayout = view.findViewById(R.id.post_title_text_layout);
        this.descriptionTextLayout = view.findViewById(R.id.post_description_text_layout);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null)
        {
            // Fills in the author's picture and name once the user data arrives; an empty picture
            // value falls back to the default drawable.
            FbUser.getUserData(user.getUid(), (respuesta, userData) -> {
                ImageView tipsterImage = view.findViewById(R.id.post_tipster_image);
                if (!StringUtils.isNullOrEmptyApi(userData.image)) {
                    Glide.with(view)
                            .load(userData.image)
                            .circleCrop()
                            .into(tipsterImage);
                } else {
                    Glide.with(view)
                            .load(R.drawable.ic_default_picture)
                            .circleCrop()
                            .into(tipsterImage);
                }

                TextView tipsterName = view.findViewById(R.id.post_tipster_name_text);
                tipsterName.setText(userData.name);
            });
        } else {
            // The dialog needs a signed-in user to show the author and to store the picture path.
            dismiss();
        }

        Button publish = view.findViewById(R.id.post_publish_button);
        publish.setOnClickListener(publishButtonClickListener);

        image = view.findViewById(R.id.post_image);

        removeImageLink = view.findViewById(R.id.post_remove_image_link);
        removeImageLink.setOnClickListener(removeImageLinkClickListener);

        ImageButton addImageButton = view.findViewById(R.id.post_add_image_button);
        addImageButton.setOnClickListener(addImageButtonClickListener);

        // Created here so that it exists before publish can be pressed.
        this.progressDialog = ProgressDialog.newInstance("Subiendo publicación", "Espere mientras se completa el proceso...");

        // Generate the dialog.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    //Other methods
    private Boolean validar(String title, String description) {
        // Checks the title and then the description and stops at the first empty one. For example,
        // an empty title shows the required-field error on the title and returns false without
        // touching the description.
        String err = null;
        if (TextUtils.isEmpty(title))
            err = getString(R.string.required_field_msg);
        if (TextUtils.isEmpty(err)) {
            titleTextLayout.setError(null);
            titleTextLayout.setErrorEnabled(false);

        } else {
            titleTextLayout.setErrorEnabled(true);
            titleTextLayout.setError(err);
            return false;
        }

        // err is still null at this point, because an empty title has already returned, so only an
        // empty description sets it.
        if (TextUtils.isEmpty(description))
            err = getString(R.string.required_field_msg);
        if (TextUtils.isEmpty(err)) {
            descriptionTextLayout.setError(null);
            descriptionTextLayout.setErrorEnabled(false);

        } else {
            descriptionTextLayout.setErrorEnabled(true);
            descriptionTextLayout.setError(err);
            return false;
        }

        return true;
    }

    /**
     * Shared failure path: hides the progress dialog and leaves this dialog open with its fields
     * intact.
     */
    private void errorAlGuardarPost() {
        progressDialog.dismissAllowingStateLoss();
        Toast.makeText(getContext(), "Error al subir la publicación.", Toast.LENGTH_LONG).show();
    }

    private void errorAlSubirImagen() {
        progressDialog.dismissAllowingStateLoss();
        Toast.makeText(getContext(), "Error al subir la imagen.", Toast.LENGTH_LONG).show();
    }

    /**
     * image is either the download URL of the uploaded picture or null.
     */
    private void storePost(String title, String description, String image) {
        Activity activity = new Activity();
        activity.title = title;
        activity.description = description;
        activity.image = image;

        ActivityApi.storePost(activity, new ActivityApi.StorePostListener() {
            @Override
            public void onComplete(boolean ok) {
                if (ok) {
                    // Set before dismissing, because dismissing triggers onDismiss, which passes
                    // this value to the listener.
                    dialogOk = true;
                    progressDialog.dismissAllowingStateLoss();
                    dismissAllowingStateLoss();
                } else {
                    errorAlGuardarPost();
                }
            }
        });
    }
}
