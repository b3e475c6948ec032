/*
 * Dialog for sending an image message with a caption. newInstance stores the storage path, bitmap
 * and initial caption in static fields, and onCreateDialog reads them. OK compresses the bitmap to
 * JPEG and uploads it to Firebase Storage. It then fetches the download URL and passes the URL,
 * the time and the trimmed caption to the listener's onStoreMessage. The progress dialog stays up
 * until the listener calls onStoreMessageCompleted, which dismisses everything on success or shows
 * an error. onClosed reports at dismissal whether the store succeeded.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class NewMessageImageDialog extends DialogFragment
{
	/**
	 * The static fields are shared by all instances, so each newInstance overwrites the values of
	 * the previous one. A dialog recreated in a fresh process finds the flag false and dismisses
	 * itself in onCreate.
	 */
	private static boolean inicializado;
	private static String imagesStoragePath;
	private static Bitmap bmp;
	private static String textoInicial;
	private ImageView image;
	private EditText text;
	private ProgressDialog progressDialog;
	private NewMessageImageDialogListener listener;
	private boolean dialogOk = false;

	public void setNewMessageImageDialogListener(NewMessageImageDialogListener listener)
	{
		this.listener = listener;
	}

	public static NewMessageImageDialog newInstance(String imagesStoragePath, Bitmap bmp, String textoInicial)
	{
		NewMessageImageDialog.imagesStoragePath = imagesStoragePath;
		NewMessageImageDialog.bmp = bmp;
		NewMessageImageDialog.textoInicial = textoInicial;
		NewMessageImageDialog.inicializado = true;

		return new NewMessageImageDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(!inicializado)
		{
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The result of the superclass is discarded; the dialog shown is the AlertDialog built
		// below.
		super.onCreateDialog(savedInstanceState);

		LayoutInflater inflater = requireActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_new_message_image, null);

		image = dialogView.findViewById(R.id.image);
		text = dialogView.findViewById(R.id.text);

		image.setImageBitmap(bmp);
		text.setText(textoInicial);

		// The positive button gets a null listener here and a real one in onShow. A click
		// therefore does not close the dialog, which has to stay open during the upload.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.new_message_image_dialog_title)
			.setView(dialogView)
			.setPositiveButton(R.string.new_message_image_dialog_ok, null)
			.setNegativeButton(R.string.general_cancel, null);

		AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(view -> {
					onOkButtonClicked();
				});
			}
		});

		// Created up front so OK, the error handlers and onStoreMessageCompleted can all show or
		// dismiss the same instance.
		progressDialog = ProgressDialog.newInstance(
			getString(R.string.new_message_image_dialog_progress_title),
			getString(R.string.new_message_image_dialog_progress_message));

		return dialog;
	}

	private void onOkButtonClicked()
	{
		progressDialog.show(getChildFragmentManager(), null);

		// With no signed-in user or no bitmap, the progress dialog is closed with an error toast
		// and the dialog stays open.
		if(FirebaseAuth.getInstance().getCurrentUser() == null ||
		bmp == null)
		{
			errorAlSubirImagen();
			return;
		}

		final long time = Fecha.systemTimeMillis();

		// The file name is the path plus the current milliseconds, e.g. time 12345 gives path +
		// "12345.jpg".
		final StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(NewMessageImageDialog.imagesStoragePath + String.valueOf(time) + ".jpg");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 90 on the 0 to 100 JPEG scale.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);

		storageReference.putBytes(stream.toByteArray()).
		addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				errorAlSubirImagen();
			}
		}).
		addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
		{
			@Override
			public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
			{
				storageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>()
				{
					@Override
					public void onComplete(Task<Uri> task)
					{
						if(task.isSuccessful())
						{
							String url = task.getResult().toString();
							// The same millisecond value names the file and becomes the message
							// time.
							storeMessage(url, time);
						}
						else
						{
							errorAlSubirImagen();
						}
					}
				});
			}
		});
	}

	private void storeMessage(String imageUrl, long time)
	{
		// Trimmed, so a caption of only spaces is passed as an empty string.
		String text = this.text.getText().toString().trim();

		if(listener != null)
		{
			listener.onStoreMessage(imageUrl, time, text);
		}
	}

	/**
	 * On failure the dialog stays open, and tapping OK again repeats the upload under a new time.
	 */
	public void onStoreMessageCompleted(boolean ok)
	{
		if(ok)
		{
			// Set before dismissing so that onDismiss reports true to the listener.
			dialogOk = true;
			progressDialog.dismissAllowingStateLoss();
			dismissAllowingStateLoss();
		}
		else
		{
			errorAlEnviarMensaje();
		}
	}

	private void errorAlSubirImagen()
	{
		// dismissAllowingStateLoss is used because upload callbacks can arrive after the
		// fragment's state has been saved.
		progressDialog.dismissAllowingStateLoss();
		App.showToast(getContext(), R.string.new_message_image_dialog_upload_image_error);
	}

	private void errorAlEnviarMensaje()
	{
		progressDialog.dismissAllowingStateLoss();
		App.showToast(getContext(), R.string.new_message_image_dialog_send_message_error);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Also runs on cancel, where dialogOk is still false, so the listener hears about every
		// close.
		super.onDismiss(dialog);

		if(listener != null)
		{
			listener.onClosed(this.dialogOk);
		}
	}


	public interface NewMessageImageDialogListener
	{
		void onStoreMessage(String imageUrl, long time, String text);
		void onClosed(boolean ok);
	}
}
