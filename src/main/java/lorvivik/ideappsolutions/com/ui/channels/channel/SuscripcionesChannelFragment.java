/*
 * Shows a subscriber's view of a channel on top of ChannelFragment. It adds an options menu for
 * the owner's statistics, chat, notification toggles, leaving and subscription status, plus an
 * expiry badge and a renewal prompt for paid channels. onResume fetches the notification status
 * and, once per fragment, the owner's user data; loadChannel then shows the messages and, for paid
 * channels, fetches the subscription. An expired subscription hides the messages and opens
 * RenewSuscriptionDialog. Each callback stores its result in a field and calls updateMenu, as does
 * onCreateOptionsMenu, so the menu ends up correct whichever arrives first.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelApi;
import lorvivik.ideappsolutions.com.api.ChannelSubscriptionApi;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.firebase.FbChannel;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.Notifications;
import lorvivik.ideappsolutions.com.models.ChannelSubscription2;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class SuscripcionesChannelFragment extends ChannelFragment {
    private Menu menu;
    /**
     * Stays false until the status callback arrives, so the enable item shows by default.
     */
    private boolean notificationsEnabled;
    /**
     * The owner's user data, fetched once in onResume and kept across resumes; statistics, chat
     * and the leave API call all depend on it.
     */
    private UserData tipster;
    /**
     * Null for free channels and until a subscription load succeeds; updateMenu and renovar treat
     * null as having no subscription.
     */
    private ChannelSubscription2 channelSubscription;
    private Long lastScreenshotTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.affiliationLinksEnabled = true;
        this.showTranslationLinks = true;

        this.setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Screenshots are allowed exactly when the channel is free, as passed here.
        this.getMainActivity().allowScreenshots(this.channelIsFree);
        Notifications.closeChannelNotifications(this.getContext(), this.channelUid);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Static marker of the channel on screen, set only while this fragment is resumed and
        // cleared in onPause.
        Notifications.channelUid = this.channelUid;

        FbChannel.getNotificationStatus(this.channelUid, (success, status) -> {
            if (success && status != null) {
                this.notificationsEnabled = status;
                this.updateMenu();
            }
        });

        // loadChannel runs whether or not the user data arrives, so a failed lookup still shows
        // the channel, only with the owner-dependent menu items hidden or disabled.
        if (this.tipster == null) {
            UserApi.getUserData(this.channelOwner, (success, tipster) -> {
                if (tipster != null) {
                    this.tipster = tipster;
                }

                this.loadChannel();
            });
        } else {
            this.loadChannel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Notifications.channelUid = null;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();

        // Dropping the menu once it no longer holds this fragment's items keeps updateMenu off
        // them until onCreateOptionsMenu supplies a new one.
        this.menu = null;
    }

    /**
     * Makes the messages visible first; for paid channels, showSubscriptionStatus may hide them
     * again once it finds an expired subscription. Free channels have no subscription to load, so
     * only the menu needs refreshing.
     */
    private void loadChannel() {
        this.messagesRecyclerView.setVisibility(View.VISIBLE);

        if (this.channelIsFree) {
            this.updateMenu();
        }
        else {
            this.loadChannelSubscription();
        }
    }

    private void loadChannelSubscription() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        // Without a signed-in user nothing is fetched, which leaves channelSubscription null and
        // the status item hidden. A failed fetch keeps any earlier subscription.
        if (currentUser != null) {
            ChannelSubscriptionApi.getChannelSubscriptionData(this.channelOwner, this.channelUid, currentUser.getUid(), new ChannelSubscriptionApi.GetDataListener() {
                @Override
                public void onComplete(boolean success, ChannelSubscription2 channelSubscription) {
                    if (success) {
                        SuscripcionesChannelFragment.this.channelSubscription = channelSubscription;
                        SuscripcionesChannelFragment.this.showSubscriptionStatus();
                        SuscripcionesChannelFragment.this.updateMenu();
                    }
                }
            });
        }
    }

    @Override
    protected DatabaseReference firebaseMessagesReference() {
        return FbChannel.messagesDatabaseReference(this.channelUid);
    }

    @Override
    protected DatabaseReference firebaseTotalMessagesReadParentReference() {
        // Points at the channels/<channelUid> child of the signed-in user's data node, and returns
        // null when nobody is signed in.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();

        if (currentUser != null) {
            String userUid = currentUser.getUid();
            return FbUser.getUserDataDatabaseReference(userUid)
                .child("channels")
                .child(this.channelUid);
        } else {
            return null;
        }
    }

    @Override
    protected DatabaseReference firebaseTotalMessagesCountReference() {
        // The message total sits under usersChannels/<channelUid>/totalMessages, a path with no
        // user in it, while the read position above is kept per user.
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        return database.getReference()
                .child("usersChannels")
                .child(this.channelUid)
                .child("totalMessages");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_suscripciones_channel_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The menu can be inflated after data has arrived, so it is brought up to date at once.
        this.menu = menu;
        this.updateMenu();
    }

    /**
     * Brings menu item visibility in line with the loaded state; it does nothing until a menu
     * exists, and onCreateOptionsMenu catches up later.
     */
    private void updateMenu() {
        if (this.menu != null) {
            // Statistics need a non-official channel and an owner with an alias, and chat is
            // enabled once the owner is loaded. The enable and mute items exclude each other, but
            // mute is also hidden on official channels, so an official channel with notifications
            // on shows neither. Leaving is offered only on free, non-official channels, and
            // subscription status needs a paid channel with a known finish date.
            MenuItem verEstadisticasMenuItem = this.menu.findItem(R.id.menu_ver_estadisticas);
            verEstadisticasMenuItem.setVisible(
                !this.channelIsOfficial &&
                this.tipster != null &&
                !StringUtils.isNullOrEmpty(this.tipster.alias)
            );

            MenuItem abrirChatMenuItem = this.menu.findItem(R.id.menu_abrir_chat);
            abrirChatMenuItem.setEnabled(this.tipster != null);

            MenuItem activarNotificacionesMenuItem = this.menu.findItem(R.id.menu_activar_notificaciones);
            activarNotificacionesMenuItem.setVisible(!this.notificationsEnabled);

            MenuItem silenciarNotificacionesMenuItem = this.menu.findItem(R.id.menu_silenciar_notificaciones);
            silenciarNotificacionesMenuItem.setVisible(this.notificationsEnabled && !this.channelIsOfficial);

            MenuItem salirDelCanalMenuItem = this.menu.findItem(R.id.menu_salir_del_canal);
            salirDelCanalMenuItem.setVisible(this.channelIsFree && !this.channelIsOfficial);

            MenuItem estadoSuscripcionMenuItem = this.menu.findItem(R.id.menu_estado_suscripcion);
            estadoSuscripcionMenuItem.setVisible(
                !this.channelIsFree &&
                this.channelSubscription != null &&
                this.channelSubscription.subscriptionFinishDate != null
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.menu_ver_estadisticas) {
            this.verEstadisticas();

            return true;
        }
        else if (menuItemId == R.id.menu_abrir_chat) {
            this.abrirChat();

            return true;
        }
        else if (menuItemId == R.id.menu_activar_notificaciones) {
            this.activarNotificaciones();

            return true;
        }
        else if (menuItemId == R.id.menu_silenciar_notificaciones) {
            this.silenciarNotificaciones();

            return true;
        }
        else if (menuItemId == R.id.menu_salir_del_canal) {
            this.salirDelCanal(false);

            return true;
        }
        else if (menuItemId == R.id.menu_estado_suscripcion) {
            // The item is only made visible while channelSubscription and its finish date are set,
            // which this branch relies on. Passing false means closing the dialog keeps the user
            // in the channel, and it only navigates if renewal is chosen.
            if (this.channelSubscription.subscriptionFinishDate != null) {
                long finishTimeMillis = Fecha.parseDateTimeISOString(
                    this.channelSubscription.subscriptionFinishDate,
                    App.getTimezoneId()
                ).getTime();
                long nowMillis = Fecha.systemTimeMillis();
                // The interval between the finish time and now drives both the remaining-time text
                // and the expired check in showRenewDialog.
                Fecha.Interval interval = Fecha.toInterval(finishTimeMillis, nowMillis);

                this.showRenewDialog(interval, false);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void verEstadisticas() {
        // Navigates to the public profile destination with the owner's alias and two boolean
        // flags. It does nothing without an alias, matching the item's visibility rule.
        if (this.tipster != null && !StringUtils.isNullOrEmpty(this.tipster.alias)) {
            Bundle args = new Bundle();
            args.putString("alias", this.tipster.alias);
            args.putBoolean("requiereSesionIniciada", true);
            args.putBoolean("verEstadisticas", true);

            Navigation.findNavController(this.getView()).navigate(
                R.id.dest_public_profile,
                args
            );
        }
    }

    private void abrirChat() {
        if (this.tipster != null) {
            App.abrirChat(
                Navigation.findNavController(this.getView()),
                this.tipster.name, this.tipster.image, this.tipster.uid
            );
        }
    }

    private void activarNotificaciones() {
        // The progress dialog is shown before the async call and closed with
        // dismissAllowingStateLoss, because the callback may arrive after the fragment's state has
        // been saved, when a plain dismiss would throw. The flag and menu change only on success,
        // so a failure leaves the enable item showing.
        ProgressDialog progressDialog = ProgressDialog.newInstance(
            null,
            this.getString(R.string.suscripciones_channel_fragment_notifications_enable_progress)
        );
        progressDialog.show(this.getChildFragmentManager(), null);

        FbChannel.enableNotifications(this.channelUid, (success, error) -> {
            progressDialog.dismissAllowingStateLoss();

            if (success) {
                Toast.makeText(
                    this.getContext(),
                    R.string.suscripciones_channel_fragment_notifications_enable_ok,
                    Toast.LENGTH_LONG
                ).show();
            } else {
                Toast.makeText(
                    this.getContext(),
                    R.string.suscripciones_channel_fragment_notifications_enable_error,
                    Toast.LENGTH_LONG
                ).show();
            }

            if (success) {
                this.notificationsEnabled = true;
                this.updateMenu();
            }
        });
    }

    private void silenciarNotificaciones() {
        // Mirrors activarNotificaciones: on success the flag turns false and the enable item
        // reappears in place of mute.
        ProgressDialog progressDialog = ProgressDialog.newInstance(
            null,
            this.getString(R.string.suscripciones_channel_fragment_notifications_mute_progress)
        );
        progressDialog.show(this.getChildFragmentManager(), null);

        FbChannel.disableNotifications(this.channelUid, (success, error) -> {
            progressDialog.dismissAllowingStateLoss();

            if (success) {
                Toast.makeText(
                    this.getContext(),
                    R.string.suscripciones_channel_fragment_notifications_mute_ok,
                    Toast.LENGTH_LONG
                ).show();
            } else {
                Toast.makeText(
                    this.getContext(),
                    R.string.suscripciones_channel_fragment_notifications_mute_error,
                    Toast.LENGTH_LONG
                ).show();
            }

            if (success) {
                this.notificationsEnabled = false;
                this.updateMenu();
            }
        });
    }

    private void salirDelCanal(boolean renovar) {
        // Leaves the channel in two steps. setValue(null) deletes the user's entry for this
        // channel, and only after that succeeds, if the owner's data is loaded, is
        // ChannelApi.salirDelCanal called with the owner's alias and service id. With renovar
        // true, success leads to the renewal screen instead of popping back. Without a signed-in
        // user nothing happens.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            ProgressDialog progressDialog = ProgressDialog.newInstance(
                null,
                this.getString(R.string.suscripciones_channel_fragment_exit_channel_progress)
            );
            progressDialog.show(this.getChildFragmentManager(), null);

            String userUid = currentUser.getUid();
            DatabaseReference databaseReference =
                    FbChannel.getUserDataChannelDatabaseReference(userUid, this.channelUid);
            databaseReference.setValue(null)
                .addOnSuccessListener(aVoid -> {
                    if (this.tipster != null) {
                        ChannelApi.salirDelCanal(
                            this.tipster.alias,
                            this.channelServiceId,
                            (success, error) -> {
                                progressDialog.dismissAllowingStateLoss();

                                if (success) {
                                    if (renovar) {
                                        this.renovar();
                                    }
                                    else {
                                        NavController navController = NavHostFragment.findNavController(
                                            this
                                        );
                                        if (navController != null) {
                                            navController.popBackStack();
                                        }
                                    }
                                } else {
                                    Toast.makeText(
                                        this.getContext(),
                                        R.string.suscripciones_channel_fragment_exit_channel_error,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        );
                    } else {
                        // When the owner's data never loaded there is no alias for the API call,
                        // so only the database entry is removed before leaving the screen.
                        NavController navController = NavHostFragment.findNavController(
                            this
                        );
                        if (navController != null) {
                            navController.popBackStack();
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // A failed delete ends here with an error toast, so the API call is never
                    // made.
                    progressDialog.dismissAllowingStateLoss();

                    Toast.makeText(
                        this.getContext(),
                        R.string.suscripciones_channel_fragment_exit_channel_error,
                        Toast.LENGTH_LONG
                    ).show();
                })
            ;
        }
    }

    private void renovar() {
        // Goes to the renewal screen with the subscription's tipster alias and the service id as a
        // string. Popping up to the channels destination, which stays on the stack, means going
        // back from renewal returns to the channel list rather than to this channel. Nothing
        // happens while channelSubscription is null.
        if (this.channelSubscription != null) {
            Bundle args = new Bundle();
            args.putString("tipsterAlias", this.channelSubscription.tipsterAlias);
            args.putString("channelServiceId", String.valueOf(this.channelServiceId));
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.dest_channels, false).build();

            NavController navController = NavHostFragment.findNavController(this);
            if (navController != null) {
                navController.navigate(R.id.dest_renew_subscription, args, navOptions);
            }
        }
    }

    private void showSubscriptionStatus() {
        // Runs only after a successful subscription load. An expired subscription hides the
        // messages and opens the dialog in leave-on-close mode, so closing it with either button
        // takes the user out of the channel.
        if (this.channelSubscription.subscriptionFinishDate != null) {
            long finishTimeMillis = Fecha.parseDateTimeISOString(
                this.channelSubscription.subscriptionFinishDate,
                App.getTimezoneId()
            ).getTime();
            long nowMillis = Fecha.systemTimeMillis();
            Fecha.Interval interval = Fecha.toInterval(finishTimeMillis, nowMillis);

            if (interval.hasExpired()) {
                this.messagesRecyclerView.setVisibility(View.GONE);

                this.showRenewDialog(interval, true);
            }
            else {
                this.messagesRecyclerView.setVisibility(View.VISIBLE);
            }

            // The badge appears with five days or fewer left, and only if the menu already exists;
            // it is not drawn when the menu is created later. For example, 1 day tints it with the
            // alarm colour and 4 days with the warning colour. A negative value such as -1 matches
            // neither branch, which leaves bgColor at 0, a fully transparent tint.
            if (interval.days <= 5 && this.menu != null) {
                MenuItem subscriptionStatusMenuItem = this.menu.findItem(R.id.menu_subscription_status);
                subscriptionStatusMenuItem.setVisible(true);

                int bgColor = 0;
                if (interval.days >= 0 && interval.days <= 2) {
                    bgColor = this.getResources().getColor(
                       R.color.colorSubscriptionStatusAlarm,
                       null
                    );
                }
                else if (interval.days > 2 && interval.days <= 5) {
                    bgColor = this.getResources().getColor(
                        R.color.colorSubscriptionStatusWarning,
                        null
                    );
                }

                View actionView = subscriptionStatusMenuItem.getActionView();
                TextView badgeText = actionView.findViewById(R.id.badge_text);

                // mutate gives this badge its own drawable state, so the tint does not spread to
                // other uses of the same resource.
                Drawable wrapDrawable = DrawableCompat.wrap(this.getResources().getDrawable(
                    R.drawable.badge_background,
                    null
                ).mutate());
                DrawableCompat.setTint(wrapDrawable, bgColor);
                badgeText.setBackground(wrapDrawable);

                // The listener captures the interval computed at load time, so the dialog shows
                // the remaining time as of then, not as of the tap.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SuscripcionesChannelFragment.this.showRenewDialog(interval, false);
                    }
                });
            }
        }
    }

    // With salirAlCerrar the user leaves the channel when the dialog closes, renewing if asked to
    private void showRenewDialog(Fecha.Interval interval, boolean salirAlCerrar) {
        // Stays null for an expired interval, which the dialog turns into its expired text once
        // the channel is found.
        String tiempoRestante = null;
        if (!interval.hasExpired()) {
            tiempoRestante = Fecha.intervalToDaysHoursDescription(interval);
        }

        // An empty channel id skips the dialog, since there would be no channel for it to fetch.
        if (!StringUtils.isNullOrEmpty(this.channelUid)) {
            RenewSuscriptionDialog renewSuscriptionDialog = RenewSuscriptionDialog.newInstance(
                tiempoRestante,
                this.channelUid
            );
            // With salirAlCerrar the user always leaves, and renovar is passed along so that
            // leaving ends on the renewal screen when renewal was chosen.
            renewSuscriptionDialog.setOnDismissListener(renovar -> {
                if (salirAlCerrar) {
                    this.salirDelCanal(renovar);
                }
                else if (renovar) {
                    this.renovar();
                }
            });
            renewSuscriptionDialog.show(this.getChildFragmentManager(), null);
        }
    }
}
