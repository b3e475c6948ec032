/*
 * Lists the signed-in user's channel subscriptions, each with an on/off switch and a settings
 * dialog. onViewCreated builds the adapter over the fragment's channelSubscriptions list and
 * starts loading it through FbChannel. The switch calls activarNotificaciones or
 * silenciarNotificaciones, and tapping a row opens NotificationSettingsDialog. Per-channel
 * settings live in a map keyed by subscription uid, which the adapter reads from LocalStorage once
 * and writes back whole after each OK. Every asynchronous callback is dropped once the lifecycle
 * is below CREATED.
 */
package lorvivik.ideappsolutions.com.ui.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbChannel;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.LocalStorage;
import lorvivik.ideappsolutions.com.infrastructure.Notifications;
import lorvivik.ideappsolutions.com.models.ChannelSubscription;
import lorvivik.ideappsolutions.com.models.NotificationSettings;

public class NotificationSettingsFragment extends Fragment {
	private RecyclerView notificationSettingsRecyclerView;
	private RecyclerView.LayoutManager notificationSettingsLayoutManager;
    private NotificationSettingsAdapter notificationSettingsAdapter;
	private FrameLayout progressBar;

	/**
	 * The adapter keeps this same list reference, so loads change the list in place rather than
	 * replacing it.
	 */
	private ArrayList<ChannelSubscription> channelSubscriptions = new ArrayList<>();

	public NotificationSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentUtils.setTitleFromStringId(this, R.string.dest_notification_settings);

		notificationSettingsRecyclerView = view.findViewById(R.id.notification_settings_recycler_view);
		notificationSettingsRecyclerView.addItemDecoration(new DividerItemDecoration(notificationSettingsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));

		notificationSettingsLayoutManager = new LinearLayoutManager(getContext());
		notificationSettingsRecyclerView.setLayoutManager(notificationSettingsLayoutManager);

		notificationSettingsAdapter = new NotificationSettingsAdapter(getContext(), channelSubscriptions);
		notificationSettingsRecyclerView.setAdapter(notificationSettingsAdapter);

		progressBar = view.findViewById(R.id.progress_bar);

		loadChannelSubscriptions();
    }

	/**
	 * The progress bar is shown first and hidden in the callback on either outcome. With no
	 * signed-in user the method returns before any request, and the bar stays shown.
	 */
	private void loadChannelSubscriptions() {
		progressBar.setVisibility(View.VISIBLE);

		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		if (firebaseUser == null) {
			return;
		}

		FbChannel.listUserChannelSubscriptions(firebaseUser.getUid(), (success, result) -> {
			// The callback can arrive after the fragment is destroyed, when its context and views
			// can no longer be used.
			if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
				return;
			}

			// A null result counts as a failure and shows the load-error toast.
			if (success && result != null) {
				// Replaced, not appended, so a second load on the same fragment adds no
				// duplicates.
				channelSubscriptions.clear();
				channelSubscriptions.addAll(result);
				notificationSettingsAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getContext(), R.string.notification_settings_fragment_load_error, Toast.LENGTH_LONG).show();
			}

			progressBar.setVisibility(View.GONE);
		});
	}

	/**
	 * notificationsEnabled is set only when the request succeeds, but the adapter is notified in
	 * both cases. On failure, rows are therefore rebound from the unchanged flag.
	 */
	private void activarNotificaciones(ChannelSubscription channelSubscription) {
		FbChannel.enableNotifications(channelSubscription.uid, (success, result) -> {
			if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
				return;
			}

			if (success) {
				Toast.makeText(getContext(), R.string.notification_settings_fragment_notifications_enable_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getContext(), R.string.notification_settings_fragment_notifications_enable_error, Toast.LENGTH_LONG).show();
			}

			if (success) {
				channelSubscription.notificationsEnabled = true;
			}

			notificationSettingsAdapter.notifyDataSetChanged();
		});
	}

	/**
	 * Same flow as activarNotificaciones, clearing the flag instead, with the messages shown
	 * through App.showToast.
	 */
	private void silenciarNotificaciones(ChannelSubscription channelSubscription) {
		FbChannel.disableNotifications(channelSubscription.uid, (success, result) -> {
			if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
				return;
			}

			if (success) {
				App.showToast(getContext(), R.string.notification_settings_fragment_notifications_mute_success);
			} else {
				App.showToast(getContext(), R.string.notification_settings_fragment_notifications_mute_error);
			}

			if (success) {
				channelSubscription.notificationsEnabled = false;
			}

			notificationSettingsAdapter.notifyDataSetChanged();
		});
	}

	private class NotificationSettingsAdapter extends RecyclerView.Adapter<NotificationSettingsViewHolder> {
		private Context context;
		private ArrayList<ChannelSubscription> channelSubscriptions;
		/**
		 * Keyed by ChannelSubscription.uid and loaded once in the constructor, so the adapter
		 * works on this one copy for its whole life.
		 */
		private HashMap<String, NotificationSettings> notificationSettings;

		public NotificationSettingsAdapter(Context context, ArrayList<ChannelSubscription> channelSubscriptions) {
			this.context = context;
			this.channelSubscriptions = channelSubscriptions;
			notificationSettings = LocalStorage.getNotificationSettings(context);
		}

		@NonNull
		@Override
		public NotificationSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_notification_setting, parent, false);
			return new NotificationSettingsViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull NotificationSettingsViewHolder holder, int position) {
			if (position < channelSubscriptions.size()) {
				ChannelSubscription channelSubscription = channelSubscriptions.get(position);
				NotificationSettings ns;

				// With no stored entry, getDefault supplies a new object on every bind. That
				// object only enters the map when OK is pressed in the dialog.
				if (notificationSettings.get(channelSubscription.uid) != null) {
					ns = notificationSettings.get(channelSubscription.uid);
				} else {
					ns = NotificationSettings.getDefault(context);
				}

				holder.bind(channelSubscription, ns);

				// An effectively final copy, so the anonymous listener can capture it.
				NotificationSettings finalNs = ns;
				holder.setNotificationSettingViewHolderListener(new NotificationSettingsViewHolder.NotificationSettingViewHolderListener() {
					@Override
					public void onClicked() {
						// Opens no dialog when getDefault returned null.
						if (finalNs == null) {
							return;
						}

						// The dialog edits finalNs in place, which is the same object held in the
						// map when an entry already existed.
						NotificationSettingsDialog notificationSettingsDialog = NotificationSettingsDialog.newInstance(channelSubscription.name, finalNs);
						notificationSettingsDialog.setOnOkButtonClickedListener(new NotificationSettingsDialog.OnOkButtonClickedListener() {
							@Override
							public void onOkButtonClicked(NotificationSettings notificationSettings) {
								// The map entry is updated and the whole map persisted before the
								// channel is rebuilt.
								NotificationSettingsAdapter.this.notificationSettings.put(channelSubscription.uid, notificationSettings);
								LocalStorage.setNotificationSettings(holder.itemView.getContext(), NotificationSettingsAdapter.this.notificationSettings);

								Context context = getContext();

								// Notification channel settings can't be changed once created, so the channel is recreated under a new id
								Notifications.deleteChannelNotificationChannel(context, channelSubscription.uid);

								// Called between deleting and creating the channel, and its return
								// value is not used here.
								LocalStorage.getNewChannelNotificationChannelId(context, channelSubscription.uid);
								Notifications.createChannelNotificationChannel(context, channelSubscription.uid, channelSubscription.name);

								// Rebinds every row, so each listener captures settings from the
								// updated map.
								notifyDataSetChanged();
							}
						});
						// The child fragment manager ties the dialog to this fragment.
						notificationSettingsDialog.show(getChildFragmentManager(), null);
					}

					@Override
					public void onSwitchCheckedChanged(boolean newCheckedState) {
						// The switch's new state picks the request: checked enables notifications,
						// unchecked mutes them.
						if (newCheckedState) {
							activarNotificaciones(channelSubscription);
						} else {
							silenciarNotificaciones(channelSubscription);
						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return channelSubscriptions.size();
		}
	}
}
