/*
 * Hosts the app's navigation UI and keeps it in step with live database and sign-in state.
 * onCreate installs a splash screen that stays up until the static drawActivityEnabled flag turns
 * true, binds the toolbar and bottom bar to the NavController, and restyles the app bar on every
 * destination change through mostrarComponentesUI. onResume attaches the appInfo listener
 * (maintenance, minimum version, bookies flag, event timer) and an auth listener.
 * onAuthStateChanged then replaces the per-user listeners for user data and device config, which
 * refresh the cached UserData, locale and unread badge, and can sign the user out. Pages reach
 * this shared state through static getters and public setters.
 */
package lorvivik.ideappsolutions.com.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.scottyab.rootbeer.RootBeer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.AppEventsApi;
import lorvivik.ideappsolutions.com.api.TipsterApi;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.firebase.FbAppCheck;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.ActivityUtils;
import lorvivik.ideappsolutions.com.framework.FirebaseValue;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.Localization;
import lorvivik.ideappsolutions.com.framework.NetworkUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.LocalStorage;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.services.FbMessagingService;
import lorvivik.ideappsolutions.com.ui.webview.WebViewFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Besides logging, TAG names the SharedPreferences file read by isSubscribedToTopic and
     * written by setSubscriptionStatus, so renaming it drops the stored subscription flag.
     */
    private static final String TAG = "MainActivity";

    private static final String SUBSCRIPTION_STATUS_KEY = "subscription_status";

    /**
     * Registered by a page through setUnreadMessagesChangedListener and called by
     * updateUnreadMessagesBadge with the recomputed pendingMessages. The destination listener
     * clears it on every navigation, so each page must register again after it is shown.
     */
    public interface UnreadMessagesChangedListener {
        void onUnreadMessagesChanged(boolean unread);
    }

    /**
     * Chosen per destination in the destination listener. mostrarComponentesUI maps each value to
     * title visibility, logo visibility, the image-text block, the second text line and the
     * toolbar background, which is white only for LOGO.
     */
    private enum EstilosAppBar {
        TITULO, LOGO, NOLOGO, IMAGEN_TEXTO, IMAGEN_TEXTO2
    }

    private AppBarLayout appBar;
    private AppBarConfiguration appBarConfiguration;
    private NavController navController;
    private BottomNavigationView bottomNavigationView;
    private Menu bottomMenu;
    /**
     * Polled by the splash screen condition, which keeps the splash up while it is false. This
     * class only ever sets it to true. Because it is static, an activity created later in the same
     * process drops its splash at once.
     */
    private static boolean drawActivityEnabled;
    /**
     * Read by dispatchKeyEvent and dispatchTouchEvent, which swallow all input while it is true.
     */
    private boolean activityBloqueada;
    private WebViewFragment webViewFragment;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the runnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    // Registra periódicamente un evento de la app mientras haya un usuario conectado.
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The user check runs on every tick, so the loop keeps going while signed out and
            // records nothing until someone signs in again.
            if (FirebaseAuth.getInstance().getCurrentUser() != null)
                AppEventsApi.storeAppPausedEvent(false, null);
            // An interval of zero or less ends the loop; the appInfo listener starts it again.
            if (appEventsInterval > 0)
                handler.postDelayed(this, appEventsInterval);
        }
    };
    /**
     * The reference is built in a field initializer, so the default database instance must be
     * usable before the activity is constructed.
     */
    private DatabaseReference appInfoRef = FirebaseDatabase.getInstance().getReference("appInfo");
    // Verificamos si está en modo mantenimiento y la versión mínima
    private ValueEventListener appInfoValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            MainActivity activity = MainActivity.this;
            Map<String, Object> data = (Map<String, Object>) snapshot.getValue();
            // Each key has a default for when it is missing: no maintenance, minimum version 0
            // (never blocks), bookies disabled, and a timer of 0 (stopped). Maintenance takes
            // priority, so the version check runs only when it is off.
            boolean maintenance = (Boolean)data.getOrDefault("androidMaintenance", false);

            if (maintenance) {
                activity.showFinishDialog(getString(R.string.main_activity_maintenance_mode));
            }
            else {
                // The database hands back whole numbers as Long, hence the casts. For example,
                // androidMinVersion 42 with a versionCode of 40 opens the finish dialog, while 40
                // against 40 passes.
                long androidMinVersion = (Long)data.getOrDefault("androidMinVersion", 0L);
                try {
                    long currentVersion = activity.getAppVersionCode();
                    if (currentVersion < androidMinVersion)
                        activity.showFinishDialog(getString(R.string.main_activity_min_app_version));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The old value is kept so that Home is rebuilt only when the flag actually changes,
            // not on every appInfo update.
            boolean bookiesDisabledBefore = activity.bookiesDisabled;
            activity.bookiesDisabled = (Boolean)data.getOrDefault("androidBookiesDisabled", true);
            // Home lee el valor al crear su vista, antes de que llegue appInfo: se recrea si ha cambiado.
            Fragment fragment = ActivityUtils.currentFragment(activity);
            if (bookiesDisabledBefore != activity.bookiesDisabled && fragment instanceof HomeFragment)
                FragmentUtils.recreate(fragment);

            // run reads appEventsInterval on each reschedule, so a change between two positive
            // values takes effect after the tick already pending. For example, 60000 to 30000
            // keeps the queued tick, and the next one is 30 s later.
            long appEventsIntervalBefore = activity.appEventsInterval;
            activity.appEventsInterval = (Long)data.getOrDefault("appEventsTimer", 0L);

            // The timer is posted only on a move from zero or less to a positive value. For
            // example, 0 to 60000 posts the first tick 60 s later, and 60000 to 0 lets the loop
            // end at its next run.
            if (appEventsIntervalBefore <= 0 && activity.appEventsInterval > 0) {
                // A copy still pending from before the interval went to zero is dropped first.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, activity.appEventsInterval);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            // Any cancellation of the appInfo read is shown as a lost connection and ends the app
            // through showFinishDialog.
            MainActivity activity = MainActivity.this;
            activity.showFinishDialog(getString(R.string.main_activity_no_internet_connection));
        }
    };
    /**
     * Written only by updateUnreadMessagesBadge; pages can read it directly instead of waiting for
     * the listener.
     */
    public boolean pendingMessages;
    private UnreadMessagesChangedListener unreadMessagesChangedListener;
    /**
     * Created in onResume and removed in onPause, so sign-in changes are handled only while the
     * activity is resumed.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * deviceConfigRef and deviceConfigEventListener are set and cleared together, in
     * onAuthStateChanged and onPause.
     */
    private DatabaseReference deviceConfigRef;
    private ValueEventListener deviceConfigEventListener;
    /**
     * Cached profile of the signed-in user. It is seeded from LocalStorage, replaced from each
     * user-data snapshot, and set to null while nobody is signed in.
     */
    private static UserData userData;
    /**
     * Filled asynchronously after sign-in, so it is null until that callback arrives.
     */
    private static UserData adminUserData;
    /**
     * Starts true and falls back to true when appInfo lacks the key, so bookies stay disabled
     * until the database enables them.
     */
    private boolean bookiesDisabled = true;
    /**
     * Milliseconds between event ticks, as passed to postDelayed. Zero or less stops the loop.
     */
    private long appEventsInterval;
    private DatabaseReference userDataRef;
    private ValueEventListener userDataListener;
    /**
     * Last locale applied from the user API. Set back to null on sign-out so the next sign-in
     * applies its locale again.
     */
    private String userLocale;

    /**
     * registerForActivityResult must run before the activity starts, which a field initializer
     * ensures. The result is ignored, so a denial only means no notifications are shown.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> { });

    public static UserData getAdminUserData() { return adminUserData; }
    public static UserData getUserData() {
        return userData;
    }
    public NavController getNavController() {
        return navController;
    }
    public boolean isBookiesDisabled() { return bookiesDisabled; }
    /**
     * Has no state behind it and always reports idle.
     */
    public boolean isDrawerStateIdle() { return true; }

    public void setUnreadMessagesChangedListener(UnreadMessagesChangedListener listener) {
        unreadMessagesChangedListener = listener;
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording. The destination listener clears it on
     * each navigation, so a page that needs it must set it again.
     */
    public void allowScreenshots(boolean allow) {
        if (allow)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Blocking also clears focus so that a focused field stops taking input. Unblocking changes
     * only the flag and does not restore focus.
     */
    public void bloquearActivity(boolean bloquearActivity) {
        activityBloqueada = bloquearActivity;
        if (bloquearActivity) {
            // Desenfocar controles para evitar su utilización.
            View view = this.getCurrentFocus();
            if (view != null)
                view.clearFocus();
        }
    }

    /**
     * Returns the height stored in the layout params, not the measured height: 0 when hidden, the
     * default pixel height when collapsed, and WRAP_CONTENT (-2) after mostrarComponentesUI
     * expands the bar.
     */
    public int getAppBarHeight() {
        if (appBar != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            return layoutParams.height;
        }
        else
            return 0;
    }

    /**
     * Passing the current instance does nothing. Passing null destroys the current web view and
     * clears the reference, which also turns off the web view handling in onBackPressed and
     * onActivityResult.
     */
    public void setWebViewFragment(WebViewFragment fragment) {
        // Solo si cambia el fragment, se liberan los datos del anterior.
        if (webViewFragment != fragment) {
            if (webViewFragment != null)
                // Liberamos los datos del fragment que está siendo sustituido.
                webViewFragment.destroyWebView();
            // Cargamos el objeto pedido
            webViewFragment = fragment;
        }
    }

    public WebViewFragment getWebViewFragment() {
        return webViewFragment;
    }

    /**
     * Reads versionCode, an int widened to long, for comparison against androidMinVersion and for
     * the appInfo written at sign-in.
     */
    public long getAppVersionCode() throws PackageManager.NameNotFoundException {
        return getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }

    /**
     * logout runs in the token-update callback whatever its result. Returning true marks the menu
     * click as handled.
     */
    public boolean logoutItemClicked() {
        Log.d(TAG, "Log-out clicked LOL");

        // Actualiza el token registrado en DB. Una vez actualizado, se desconectará el usuario y se redirigirá al Home.
        FbUser.updateRegistrationToken(LocalStorage.getRegistrationToken(getApplicationContext()), null,
            (tokenRegistered) -> { logout(); } );
        return true;
    }

    /**
     * PREMIUM gets the premium image and color; any other value, null included, gets the free
     * style. mostrarComponentesUI hides this image on every non-expanded destination, so call this
     * after navigation has settled.
     */
    public void setupTipsterToolbar(TipsterApi.TipsterType tipsterType) {
        ImageView imageView = findViewById(R.id.tipsters_image);
        imageView.setImageResource((tipsterType == TipsterApi.TipsterType.PREMIUM) ?
            R.drawable.tipsters_premium_appbar : R.drawable.tipsters_free_appbar);
        imageView.setVisibility(View.VISIBLE);

        int color = ContextCompat.getColor(this, ((tipsterType == TipsterApi.TipsterType.PREMIUM) ?
            R.color.colorTipstersPremium : R.color.colorTipstersFree));
        findViewById(R.id.toolbar_background).setBackgroundColor(color);
    }

    public void mostrarLogoAppBar(boolean mostrar) {
        findViewById(R.id.toolbar_logo).setVisibility(mostrar ? View.VISIBLE : View.GONE);
    }

    /**
     * With the bar both shown and expanded, the layout params are replaced by new MATCH_PARENT by
     * WRAP_CONTENT params, dropping any height set earlier. The scroll flags then make the bar
     * collapse on scroll and snap. Otherwise the bar is given a fixed height (zero hides it),
     * collapsed without animation, pinned collapsed, and the tipsters image is hidden.
     */
    private void mostrarComponentesUI(boolean showAppBar, EstilosAppBar estiloAppBar, boolean showBottomMenu, boolean expandAppBar) {
        CoordinatorLayout.LayoutParams lpAppBar = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        CollapsingToolbarLayout coll = findViewById(R.id.collapsing_toolbar_layout);
        AppBarLayout.LayoutParams lpColl = (AppBarLayout.LayoutParams) coll.getLayoutParams();

        if (showAppBar && expandAppBar) {
            appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            appBar.setExpanded(true, true);
            lpColl.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            coll.setLayoutParams(lpColl);
        }
        else {
            // Adding 0.5f before the int cast rounds to the nearest pixel. For example, a
            // dimension of 56.4 gives 56, and 56.6 gives 57.
            if (showAppBar)
                lpAppBar.height = (int) (getResources().getDimension(R.dimen.default_appbar_height) + 0.5f);
            else
                lpAppBar.height = 0;

            appBar.setExpanded(false, false);
            findViewById(R.id.tipsters_image).setVisibility(View.GONE);
            lpColl.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            coll.setLayoutParams(lpColl);
        }

        // Only TITULO shows the title, and only LOGO shows the logo. Both IMAGEN_TEXTO values show
        // the image-text block, and only IMAGEN_TEXTO2 shows its second line.
        getSupportActionBar().setDisplayShowTitleEnabled(estiloAppBar == EstilosAppBar.TITULO);
        mostrarLogoAppBar(estiloAppBar == EstilosAppBar.LOGO);
        findViewById(R.id.toolbar_image_text_layout).setVisibility((estiloAppBar == EstilosAppBar.IMAGEN_TEXTO || estiloAppBar == EstilosAppBar.IMAGEN_TEXTO2) ?
            View.VISIBLE : View.GONE);
        findViewById(R.id.toolbar_text2).setVisibility((estiloAppBar == EstilosAppBar.IMAGEN_TEXTO2) ?
            View.VISIBLE : View.GONE);
        bottomNavigationView.setVisibility(showBottomMenu ? View.VISIBLE : View.GONE);

        int color = ContextCompat.getColor(this, (estiloAppBar == EstilosAppBar.LOGO) ?
            android.R.color.white : R.color.grayBackground);
        findViewById(R.id.toolbar_background).setBackgroundColor(color);
    }

    /**
     * Only the listener is nulled; userDataRef is kept. onAuthStateChanged clears the reference
     * itself after calling this.
     */
    private void removeUserDataListener() {
        Log.d(TAG, "removeUserDataListener");
        if (userDataRef != null && userDataListener != null) {
            userDataRef.removeEventListener(userDataListener);
            userDataListener = null;
        }
    }

    /**
     * The Home item is never touched, so it stays usable even while the other items are disabled.
     * Does nothing before onCreate has set bottomMenu.
     */
    private void enableBottomMenu(boolean enable) {
        if (bottomMenu != null) {
            bottomMenu.findItem(R.id.dest_tipsters).setEnabled(enable);
            bottomMenu.findItem(R.id.dest_channels).setEnabled(enable);
            bottomMenu.findItem(R.id.dest_ranking).setEnabled(enable);
            bottomMenu.findItem(R.id.dest_my_account).setEnabled(enable);
        }
    }

    /**
     * Reports true at the first chat whose totalMessages exceeds totalMessagesRead. For example,
     * chats at 5/5 and 7/4 give true at the second one. Chats missing either count are skipped,
     * and null input gives false. Any exception leaves pendingMessages unchanged and the listener
     * is not called.
     */
    private void updateUnreadMessagesBadge(Map<String, Object> userDataUpdated) {
        try {
            boolean currentPendingMessages = false;
            if (userDataUpdated != null) {
                Map<String, Object> chats = (HashMap<String, Object>)userDataUpdated.get("chats");
                for (Object objChat : chats.values()) {
                    HashMap<String, Object> chat = (HashMap<String, Object>)objChat;
                    Long totalMessages = FirebaseValue.parseLong(chat.get("totalMessages"));
                    Long totalMessagesRead = FirebaseValue.parseLong(chat.get("totalMessagesRead"));
                    if (totalMessages != null && totalMessagesRead != null && totalMessages > totalMessagesRead) {
                        currentPendingMessages = true;
                        break;
                    }
                }
            }
            pendingMessages = currentPendingMessages;
            if (unreadMessagesChangedListener != null)
                unreadMessagesChangedListener.onUnreadMessagesChanged(pendingMessages);
        }
        catch(Exception ex) { /* ignored */ }
    }

    /**
     * Does nothing when nobody is signed in. Sign-out happens only in the paused-event callback,
     * whatever its outcome, and it fires the auth listener, which runs onAuthStateChanged with no
     * user. The back stack is then popped to Home, keeping Home.
     */
    private void logout() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            AppEventsApi.storeAppPausedEvent(true, (isSuccess, error) -> {
                FirebaseAuth.getInstance().signOut();
                navController.popBackStack(R.id.dest_home, false);
                Toast.makeText(MainActivity.this, R.string.main_activity_session_closed, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Runs when the auth listener is registered and again on each sign-in change. It first tears
     * down the previous user's state (menu, cached data, listener, reference), so a late snapshot
     * or listener from another account cannot change the new session.
     */
    private void onAuthStateChanged(FirebaseAuth auth) {
        enableBottomMenu(false);
        userData = null;
        removeUserDataListener();
        userDataRef = null;

        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            Log.i(TAG, String.format("onAuthStateChanged User logged in: %s", user.getUid()));
            AppEventsApi.storeAppResumedEvent(null);

            // The locally cached profile re-enables the menu at once, before the network responds.
            userData =LocalStorage.getUserData(getApplicationContext());
            if (getUserData() != null)
                enableBottomMenu(true);

            userDataRef = FbUser.getUserDataDatabaseReference(user.getUid());
            // Listens for the user's database node. Each snapshot is merged with the user API
            // result, saved locally, pushed to the current page and used to update the badge. A
            // missing node, a signed-out user or a changed user signs out instead.
            userDataListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // Verificar que no se haya deslogueado o haya cambiado de usuario.
                        FirebaseUser currentUser = auth.getCurrentUser();
                        // The user captured when the listener was created is compared with the
                        // current one, so a snapshot arriving after a sign-out or an account
                        // switch is not applied.
                        if (currentUser != null && currentUser.getUid().equals(user.getUid())) {
                            userData = new UserData(snapshot);
                            LocalStorage.setUserData(getApplicationContext(), getUserData());
                            // alias, isPublic and isActive that differ from the API are written
                            // back to the database node. That write triggers this listener again,
                            // but the values then match, userObjectDB stays empty and no further
                            // write happens. For example, API alias "x" against stored "y" writes
                            // {alias: "x"} once.
                            UserApi.getUserData(user.getUid(), (success, data) -> {
                                if (data != null && getUserData() != null) {
                                    HashMap<String, Object> userObjectDB = new HashMap<>();
                                    if (!StringUtils.equals(data.alias, getUserData().alias))
                                        userObjectDB.put("alias", data.alias);
                                    if (data.isPublic != getUserData().isPublic)
                                        userObjectDB.put("isPublic", data.isPublic);
                                    if (data.isActive != getUserData().isActive)
                                        userObjectDB.put("isActive", data.isActive);
                                    if (!userObjectDB.isEmpty())
                                        userDataRef.updateChildren(userObjectDB);

                                    // Datos que pueden variar en el tiempo. Se actualizan para todos los usaurios,
                                    // no se filtra por isTipster.
                                    userData.isTipster = data.isTipster;
                                    // These fields take the API value locally only and are not
                                    // written back to the database.
                                    userData.tipsterId = data.tipsterId;
                                    userData.isPremium = data.isPremium;
                                    userData.isPublishPastPicksEnabled = data.isPublishPastPicksEnabled;
                                    userData.translations_locale = data.translations_locale;
                                    userData.datetime_zone = data.datetime_zone;
                                    userData.showToastCanApplyToPremium = data.showToastCanApplyToPremium;
                                    userData.showToastPromotedToPremium = data.showToastPromotedToPremium;
                                    // Actualizamos el storage, con el estado actual del objeto del usuario.
                                    LocalStorage.setUserData(getApplicationContext(), getUserData());
                                    // Actualizar el idioma si ha cambiado.
                                    if (userLocale == null || !userLocale.equals(data.translations_locale)) {
                                        userLocale = data.translations_locale;
                                        updateLocale();
                                    }
                                    // Notificar al fragment actual de los datos actualizados del usuario.
                                    Fragment frag = ActivityUtils.currentFragment(MainActivity.this);
                                    if (frag instanceof BaseFragment) {
                                        BaseFragment fragment = (BaseFragment)frag;
                                        fragment.onUserDataChanged();
                                    }

                                    // The first completed merge lifts the splash screen.
                                    drawActivityEnabled = true;
                                }
                                else {
                                    // Usuario inexistente. Se cierra la session y se quita la splash screen.
                                    logout();
                                    drawActivityEnabled = true;
                                }
                            });
                        }
                        else {
                            // Usuario no existe o cambiado. Se cierra la session y se quita la splash screen.
                            logout();
                            drawActivityEnabled = true;
                        }
                    }
                    else {
                        // Usuario sin datos. Se cierra la session y se quita la splash screen.
                        logout();
                        drawActivityEnabled = true;
                    }

                    // Runs at once for every snapshot, before the API callback, so the menu is
                    // enabled even when that call is still pending or ends in a sign-out.
                    enableBottomMenu(true);

                    // The raw map of the snapshot, which is null when the node has no data, in
                    // which case the badge is cleared.
                    Map<String, Object> data = (Map<String, Object>)snapshot.getValue();
                    updateUnreadMessagesBadge(data);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            };
            userDataRef.addValueEventListener(userDataListener);
        }
        else {
            Log.i(TAG, "onAuthStateChanged No user logged in.");
            // Signed-out state: the local profile and locale are cleared, the menu is enabled, the
            // badge is cleared, notifications are cancelled, and the splash is lifted.
            LocalStorage.setUserData(getApplicationContext(), null);
            userLocale = null;
            enableBottomMenu(true);
            updateUnreadMessagesBadge(null);

            // Elimina todas las notificaciones.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            drawActivityEnabled = true;
        }

        // The previous user's device-config listener is detached before a new one is attached, so
        // at most one is active.
        if (deviceConfigRef != null && deviceConfigEventListener != null)
            deviceConfigRef.removeEventListener(deviceConfigEventListener);
        deviceConfigRef = null;
        deviceConfigEventListener = null;

        // Escucha la configuración del dispositivo en firebase para detectar si la sesión se ha abierto
        // en otro dispositivo.
        if (user != null) {
            deviceConfigRef = FbUser.getUserDatabaseReference(user.getUid()).child("deviceConfig");

            // Obteniendo suscripcion de los datos almacenados en disco local.
            boolean isSubscribed = isSubscribedToTopic();
            if (!isSubscribed) {
                subscribeToTopic();
            }

            // While FbMessagingService.updatingToken is set, a mismatch is tolerated until the
            // stored token equals the local one, and then the flag is cleared. Otherwise a missing
            // token, a deviceType other than "android", or a different token signs the user out
            // unless multi-session is allowed.
            deviceConfigEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        Map<String, Object> data = (Map<String, Object>)snapshot.getValue();
                        String deviceType = (String)data.getOrDefault("deviceType", null);
                        String deviceToken = (String)data.getOrDefault("deviceToken", null);
                        String registrationToken = LocalStorage.getRegistrationToken(getApplicationContext());

                        if (FbMessagingService.updatingToken) {
                            // Se espera a que el token actualizado se haya guardado.
                            if (StringUtils.equals(deviceToken, registrationToken))
                                FbMessagingService.updatingToken = false;
                        }
                        else {
                            // Verificando que el token coincida con el registrado:
                            if (deviceToken == null || !StringUtils.equals(deviceType, "android") ||
                                !StringUtils.equals(deviceToken, registrationToken)) {
                                // Verificar si el usuario tiene permitida la multisesión.
                                FbUser.getIsMultiSession(isMultiSession -> {
                                    // Si no se permite la multisesión, se cierra la sesión.
                                    if (!isMultiSession)
                                        logout();
                                });
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            };
            deviceConfigRef.addValueEventListener(deviceConfigEventListener);

            // Obteniendo datos del administrador.
            FbUser.getAdminUserData((success, data) -> adminUserData = data);

            // Actualizando app version
            try {
                // Sent on every sign-in change with a user. setValue replaces the whole appInfo
                // node, and the version is stored as a string.
                long appVersion = getAppVersionCode();
                HashMap<String, Object> appInfo = new HashMap<>();
                appInfo.put("deviceType", "android");
                appInfo.put("appVersion", String.valueOf(appVersion));
                DatabaseReference appInfoDB = FbUser.getUserDatabaseReference(user.getUid()).child("appInfo");
                appInfoDB.setValue(appInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when the user's locale differs from Localization.languageCode. The current
     * fragment loses its notificationReceivedDate argument before it is recreated, and the bottom
     * items are given their titles again because recreating the fragment does not rebuild the
     * menu.
     */
    private void updateLocale() {
        if (userData != null && userData.translations_locale != null &&
            !userData.translations_locale.equals(Localization.languageCode)) {
            // Actualizar el idioma.
            Localization.setLocale(this, userData.translations_locale);
            // Recrear el fragment actual.
            Fragment fragment = ActivityUtils.currentFragment(MainActivity.this);
            Bundle args = fragment.getArguments();

            if (args != null)
                args.remove("notificationReceivedDate");

            FragmentUtils.recreate(fragment);

            // Actualizando la traducción de los items de la barra inferior.
            bottomMenu.findItem(R.id.dest_home).setTitle(R.string.dest_home);
            bottomMenu.findItem(R.id.dest_tipsters).setTitle(R.string.dest_tipsters);
            bottomMenu.findItem(R.id.dest_channels).setTitle(R.string.dest_channels);
            bottomMenu.findItem(R.id.dest_ranking).setTitle(R.string.dest_ranking);
            bottomMenu.findItem(R.id.dest_my_account).setTitle(R.string.dest_my_account);
        }
    }

    /**
     * Results are also passed to the registered web view fragment, if there is one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webViewFragment != null)
            webViewFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * App.mainActivity is set first so that other code can reach this activity during creation.
     * The splash screen is installed before super.onCreate, as the splash library requires, and
     * its condition keeps it up while drawActivityEnabled is false.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // Guardando la instancia de MainActivity.
        App.mainActivity = this;

        FbAppCheck.initialize();

        final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                return !drawActivityEnabled;
            }
        });

        RootBeer rootBeer = new RootBeer(this);
        // The rooted-device result is computed once per activity creation and stored in
        // App.isRooted.
        App.isRooted = rootBeer.isRooted();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Play Services are able to be installed if needed
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        appBar = findViewById(R.id.appbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment != null)
            navController = navHostFragment.getNavController();

        // Indicamos dónde estarán los íconos de menú.
        appBarConfiguration = new AppBarConfiguration.Builder(
            R.id.dest_home, R.id.dest_tipsters, R.id.dest_channels, R.id.dest_ranking, R.id.dest_my_account
        ).build();

        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        bottomNavigationView = findViewById(R.id.nav_bottom);
        // Obteniendo un listado de los items del menu inferior.
        bottomMenu = bottomNavigationView.getMenu();
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        final Intent intent = getIntent();
        // A view intent carrying a tipster profile link opens the public profile with the text
        // after the last slash as the alias. For example, ".../tipster/abc" gives "abc", and a
        // trailing slash gives an empty alias.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri data = intent.getData();
            if (data != null) {
                String link = data.toString();
                if (link.startsWith("https://picks.example/tipster/")) {
                    String tipsterAlias = link.substring(link.lastIndexOf("/") + 1);
                    Bundle args = new Bundle();
                    args.putString("alias", tipsterAlias);
                    args.putBoolean("requiereSesionIniciada", false);
                    navController.navigate(R.id.dest_public_profile, args);
                }
            }
        }

        // Listener para dar el estilo especificado para cada página. Se ejecuta cada vez que se cambia de página.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // Al cambiar de página, siempre se permiten capturas de pantalla. El estilo configurado en las otras páginas,
            // puede sobrescribir este estilo.
            allowScreenshots(true);
            // Cuando se cambia de página, se deja de escuchar cualquier evento de mensajes no leídos configurado
            // por la página anterior.
            unreadMessagesChangedListener = null;
            // Según la página donde se encuentre el usuario, se seleccionará el estilo
            // a usar para mostrar en la toolbar.
            if (Arrays.asList(R.id.dest_public_profile, R.id.dest_blog_post, R.id.dest_bookie_review, R.id.dest_login,
                R.id.dest_register, R.id.dest_image_view, R.id.dest_renew_subscription)
                .contains(destination.getId())) {
                // The checks run in order and the first list that holds the destination wins.
                // Home, channels, ranking and my account are in no list and fall to the default
                // branch.
                mostrarComponentesUI(false, EstilosAppBar.LOGO, false, false);
            }
            else if (Arrays.asList(R.id.dest_profile, R.id.dest_my_picks, R.id.dest_notification_settings, R.id.dest_invoices,
                R.id.dest_invoices_download_excel, R.id.dest_blog, R.id.dest_bookies, R.id.dest_faq, R.id.dest_privacy_policy,
                R.id.dest_chats, R.id.dest_settings, R.id.dest_my_account_channels, R.id.dest_my_account_subscriptions,
                R.id.dest_my_profile, R.id.dest_free_picks, R.id.dest_my_account_go_premium,
                R.id.dest_my_account_tipster_billing_detail, R.id.dest_my_account_promos,
                R.id.dest_my_account_promo)
                .contains(destination.getId())) {
                mostrarComponentesUI(true, EstilosAppBar.TITULO, false, false);
            }
            else if (Arrays.asList(R.id.dest_chat).contains(destination.getId())) {
                mostrarComponentesUI(true, EstilosAppBar.IMAGEN_TEXTO, false, false);
            }
            else if (Arrays.asList(R.id.dest_mis_canales_channel, R.id.dest_suscripciones_channel,
                R.id.dest_cron, R.id.dest_usuarios_canal, R.id.dest_actividad_canal, R.id.dest_my_account_channel,
                R.id.dest_subscription_detail).contains(destination.getId())) {

                mostrarComponentesUI(true, EstilosAppBar.IMAGEN_TEXTO2, false, false);
            }
            else if (Arrays.asList(R.id.dest_tipsters).contains(destination.getId())) {
                // dest_tipsters is the only destination that gets an expanded, collapsible app
                // bar.
                mostrarComponentesUI(true, EstilosAppBar.LOGO, true, true);
            }
            else {
                mostrarComponentesUI(true, EstilosAppBar.LOGO, true, false);
            }
        });

        // Actualizar la transparencia al deslizar.
        final View toolbarBackground = findViewById(R.id.toolbar_background);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The background fades in as the bar collapses. For example, a scroll range of 200
                // with an offset of -50 gives an alpha of 0.25, and -200 gives 1.
                float alpha = ((float)-verticalOffset / (float)appBarLayout.getTotalScrollRange());
                toolbarBackground.setAlpha(alpha);
            }
        });

        // Requested on every creation until granted; the result is ignored by the launcher
        // callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void subscribeToTopic() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        crashlytics.log("Subscribing user to notifications");

        try {
            // isSuccessful is read at once on the token task without waiting, so it records only
            // whether the token was already available at that moment.
            crashlytics.setCustomKey("tokenSuccess", FirebaseMessaging.getInstance().getToken().isSuccessful());
        }
        catch(Exception ex) {
            crashlytics.recordException(ex);

            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, errors.toString());
        }

        // A failed subscribe only logs, leaving the stored flag false for a later retry.
        FirebaseMessaging.getInstance().subscribeToTopic("AndroidServiceNotifications")
            .addOnCompleteListener(task -> {
                String msg = "Subscribed";
                if (!task.isSuccessful()) {
                    msg = "Subscribe failed";
                } else {
                    setSubscriptionStatus(true);
                }
                Log.d(TAG, msg);
            });
    }

    /**
     * Defaults to false when the key was never written, so the first sign-in tries to subscribe.
     */
    private boolean isSubscribedToTopic() {
        // Obtener estado de disco local.
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SUBSCRIPTION_STATUS_KEY, false);
    }

    /**
     * apply writes asynchronously, so a read right after it in the same process sees the new
     * value, but the disk write may finish later.
     */
    private void setSubscriptionStatus(boolean status) {
        // Guardar el estado suscrito en disco local.
        SharedPreferences sharedPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SUBSCRIPTION_STATUS_KEY, status);
        editor.apply();
    }

    /**
     * The splash flag is set first so the dialog is visible over the app. Any dismissal, whether
     * by the button or by cancelling, finishes the task and ends the process.
     */
    private void showFinishDialog(String message) {
        MainActivity.drawActivityEnabled = true;

        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog)
            .setTitle(R.string.main_activity_finish_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.general_ok, (dialogInterface, i) -> dialogInterface.dismiss())
            .create();

        dialog.setOnDismissListener(dialogInterface -> {
            MainActivity.this.finishAndRemoveTask();
            System.exit(0);
        });

        dialog.show();
    }

    /**
     * Without a connection the finish dialog is shown, but the listeners below are still attached.
     * Adding the auth listener calls it at once with the current user, so onAuthStateChanged runs
     * on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Verificar que haya conexión a internet antes de mostrar la App.
        if (!NetworkUtils.isInternetAvailable() || !NetworkUtils.isNetworkConnection(MainActivity.this))
            showFinishDialog(getString(R.string.main_activity_no_internet_connection));

        App.updateOffsetMillis();

        appInfoRef.addValueEventListener(appInfoValueListener);

        authStateListener = auth -> onAuthStateChanged(auth);
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
    }

    /**
     * Removes the auth, appInfo and device-config listeners and records a paused event when a user
     * is signed in. The user-data listener is not removed here; onStop removes it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        FirebaseAuth auth = FirebaseAuth.getInstance();

        auth.removeAuthStateListener(authStateListener);
        authStateListener = null;

        appInfoRef.removeEventListener(appInfoValueListener);

        if (deviceConfigRef != null && deviceConfigEventListener != null)
            deviceConfigRef.removeEventListener(deviceConfigEventListener);
        deviceConfigRef = null;
        deviceConfigEventListener = null;

        if (auth.getCurrentUser() != null)
            AppEventsApi.storeAppPausedEvent(true, null);
    }

    /**
     * Returning true reports the key event as handled without dispatching it to any view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Si la activity está bloqueada, el evento se consume sin procesarlo.
        return activityBloqueada || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Si la activity está bloqueada, el evento se consume sin procesarlo.
        return activityBloqueada || super.dispatchTouchEvent(ev);
    }

    /**
     * Reattaches the user-data listener only while both the reference and the listener are still
     * held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if (userDataRef != null && userDataListener != null)
            userDataRef.addValueEventListener(userDataListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        removeUserDataListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer loop ends with the activity; a new activity starts its own from appInfo.
        handler.removeCallbacks(runnable);
    }

    // Un ícono soportado por "appBarConfiguration" fue seleccionado.
    // Realiza el pop del backstack y hace navigate al destino.
    @Override
    public boolean onSupportNavigateUp() {
        // Goes up through the NavController first, and falls back to the default handling when
        // there is nothing to pop.
        return NavigationUI.navigateUp(navController, appBarConfiguration)
            || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // When a web view fragment is registered, super runs only if the web view's onBackPressed
        // returns true; otherwise the back press stops here.
        if (webViewFragment != null && !webViewFragment.getWebView().onBackPressed())
            return;

        super.onBackPressed();
    }

    /**
     * Skipped when the lifecycle is not at least CREATED. The image loads through Glide into a
     * circle crop, tied to the given context. The second line is shown only for a non-empty alias.
     */
    public void setupToolbarImageText(Context context, String imageUrl, String tipsterName, String tipsterAlias) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
            findViewById(R.id.toolbar_image_text_layout).setVisibility(View.VISIBLE);
            ImageView toolbarImage = findViewById(R.id.toolbar_image);
            Glide.with(context)
                .load(imageUrl)
                .circleCrop()
                .into(toolbarImage);
            TextView toolbarText = findViewById(R.id.toolbar_text);
            toolbarText.setText(tipsterName);
            TextView toolbarText2 = findViewById(R.id.toolbar_text2);
            if (!StringUtils.isNullOrEmpty(tipsterAlias)) {
                toolbarText2.setText(tipsterAlias);
                toolbarText2.setVisibility(View.VISIBLE);
            }
            else
                toolbarText2.setVisibility(View.GONE);
        }
    }

    // Añade el botón de Chats al menú de la pestaña Home.
    public MenuItem onCreateOptionsMenuHomeTab(View view, Menu menu, MenuInflater menuInflater) {
        // Inflando item
        menuInflater.inflate(R.menu.menu_home_tab_fragment, menu);
        // The click listener is set on the action view, not the menu item. The item is returned to
        // the caller.
        MenuItem item = menu.findItem(R.id.menu_chats);
        item.getActionView().setOnClickListener(inputView -> {
            // Navegar hacia ChatsFragment.
            navController.navigate(R.id.dest_chats);
        });
        return item;
    }
}
