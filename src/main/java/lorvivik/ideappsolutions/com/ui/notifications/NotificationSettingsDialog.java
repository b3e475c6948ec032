/*
 * Edits one channel's tone and vibration inside an alert dialog and hands the result to a listener
 * on OK. newInstance stores the channel name and settings in static fields and marks them as set,
 * and onCreate dismisses a dialog created without that step. The tone and vibration rows open a
 * ringtone picker and a single-choice list. Each choice is written straight into the shared
 * NotificationSettings object, and actualizarControles then redraws the two labels. OK passes that
 * same object to the listener and dismisses the dialog.
 */
package lorvivik.ideappsolutions.com.ui.notifications;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.NotificationSettings;

public class NotificationSettingsDialog extends DialogFragment {
	private static final int REQUEST_CODE_TONE_PICKER = 1;

	/**
	 * These are static, so they are shared by every instance, and the latest newInstance call
	 * decides what any open dialog shows and edits.
	 */
	private static boolean inicializado = false;
	private static String channelName;
	private static NotificationSettings notificationSettings;

	private View toneLayout;
	private TextView toneTitleText;
	private View vibrationLayout;
	private TextView vibrationText;

	private OnOkButtonClickedListener onOkButtonClickedListener;

	public interface OnOkButtonClickedListener {
		public void onOkButtonClicked(NotificationSettings notificationSettings);
	}

	public void setOnOkButtonClickedListener(OnOkButtonClickedListener onOkButtonClickedListener) {
		this.onOkButtonClickedListener = onOkButtonClickedListener;
	}

	/**
	 * Must be used instead of the constructor, because only this method fills the static fields
	 * the dialog reads.
	 */
	public static NotificationSettingsDialog newInstance(String tempChannelName, NotificationSettings tempNotificationSettings) {
		channelName = tempChannelName;
		notificationSettings = tempNotificationSettings;
		inicializado = true;

		return new NotificationSettingsDialog();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checks only the static flag, so once newInstance has run in the process, later instances
		// pass this check.
		if (!inicializado) {
			dismiss();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		LayoutInflater inflater = requireActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_notification_settings, null);

		toneLayout = view.findViewById(R.id.tone_layout);
		toneTitleText = view.findViewById(R.id.tone_title_text);
		vibrationLayout = view.findViewById(R.id.vibration_layout);
		vibrationText = view.findViewById(R.id.vibration_text);

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(channelName)
				.setView(view)
				.setPositiveButton(R.string.general_ok, null)
				.setNegativeButton(R.string.general_cancel, null)
				.create();

		// The click handlers are wired in onShow because getButton only returns the button once
		// the dialog is shown. Setting our own listener on the positive button replaces
		// AlertDialog's default handling, so OK no longer closes the dialog by itself and
		// onOkButtonClicked dismisses it. Cancel keeps the builder's handling and just closes.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				toneLayout.setOnClickListener(view -> seleccionarTono());

				vibrationLayout.setOnClickListener(view -> seleccionarVibracion());

				Button button = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

				button.setOnClickListener(view -> onOkButtonClicked());
			}
		});

		// The labels are filled before the dialog is returned, so they show the current values as
		// soon as it appears.
		actualizarControles();

		return alertDialog;
	}

	/**
	 * Opens the system picker limited to notification sounds, with the current toneUri preselected
	 * and Silent and Default entries offered. The pick comes back through onActivityResult under
	 * REQUEST_CODE_TONE_PICKER.
	 */
	private void seleccionarTono() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_settings_dialog_select_tone));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, notificationSettings.toneUri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivityForResult(intent, REQUEST_CODE_TONE_PICKER);
	}

	/**
	 * The initially checked item is the current vibration's ordinal, and on OK the checked
	 * position is turned back into an enum by index. For this to work,
	 * vibrationOptionsDescriptions must list its entries in the same order as
	 * VibrationOptions.values().
	 */
	private void seleccionarVibracion() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.notification_settings_dialog_vibration_dialog_tittle)
				.setSingleChoiceItems(NotificationSettings.vibrationOptionsDescriptions(getResources()), notificationSettings.vibration.ordinal(), null)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						AlertDialog alertDialog = (AlertDialog)dialog;
						int position = alertDialog.getListView().getCheckedItemPosition();
						notificationSettings.vibration = NotificationSettings.VibrationOptions.values()[position];

						actualizarControles();
					}
				})
				.show();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
		// A result is applied only for the picker's request code and a result code equal to
		// BUTTON_POSITIVE. Any other result leaves the settings unchanged.
		if (requestCode == REQUEST_CODE_TONE_PICKER) {
			if (resultCode == DialogInterface.BUTTON_POSITIVE) {
				notificationSettings.toneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

				// A null picked URI, as returned for Silent, stores the "none" string as the
				// title. Otherwise the title is read from the ringtone at that URI.
				if (notificationSettings.toneUri != null) {
					Ringtone r = RingtoneManager.getRingtone(getContext(), notificationSettings.toneUri);
					notificationSettings.toneTitle = r.getTitle(getContext());
				}
				else {
					notificationSettings.toneTitle = getString(R.string.notification_settings_dialog_none);
				}
				
				actualizarControles();
			}
		}
	}

	/**
	 * Does nothing while no settings are set. A null toneUri shows the "none" text whatever title
	 * is stored. The vibration label is looked up by ordinal in the same description array the
	 * chooser uses.
	 */
	private void actualizarControles() {
		if (notificationSettings != null) {
			if (notificationSettings.toneUri == null) {
				toneTitleText.setText(R.string.notification_settings_dialog_none);
			} else {
				toneTitleText.setText(notificationSettings.toneTitle);
			}

			vibrationText.setText(NotificationSettings.vibrationOptionsDescriptions(getResources())[notificationSettings.vibration.ordinal()]);
		}
	}

	/**
	 * The listener is optional, and the dialog closes either way.
	 */
	private void onOkButtonClicked() {
		if (onOkButtonClickedListener != null) {
			onOkButtonClickedListener.onOkButtonClicked(notificationSettings);
		}

		dismiss();
	}
}
