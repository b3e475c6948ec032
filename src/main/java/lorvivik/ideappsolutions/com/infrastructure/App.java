package lorvivik.ideappsolutions.com.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.TimeApi;
import lorvivik.ideappsolutions.com.framework.Localization;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.messages.ChatFragment;

/**
 * Utilidades globales de la app: URLs del servidor, hilo principal, avisos y reloj del servidor.
 */
public class App {

    /**
     * buildUrl and defaultChannelImageUrl throw NullPointerException while this is null.
     */
    public static MainActivity mainActivity;
    public static boolean isRooted;

    // Diferencia entre el reloj del dispositivo y el del servidor (0 hasta la primera consulta).
    private static volatile long offsetMillis;

    public static String buildApiUrl(String segment, Map<String, String> query) {
        return buildUrl(true, Arrays.asList(segment), query);
    }

    public static String buildApiUrl(List<String> segments, Map<String, String> query) {
        return buildUrl(true, segments, query);
    }

    // api = true: base del API (api_base_url); false: base de la web (web_base_url).
    public static String buildUrl(boolean api, List<String> segments, Map<String, String> query) {
        // api = true uses api_base_url, false uses web_base_url.
        String base = mainActivity.getString(api ? R.string.api_base_url : R.string.web_base_url);
        Uri.Builder builder = Uri.parse(base).buildUpon();
        // appendPath encodes each segment, so a "/" inside one is escaped instead of adding a
        // level.
        for (String segment : segments)
            builder.appendPath(segment);
        // query may be null. Entries follow the map's iteration order, which a HashMap does not
        // fix.
        if (query != null)
            for (Map.Entry<String, String> entry : query.entrySet())
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
        return builder.build().toString();
    }

    // Parámetros comunes de las páginas web cargadas en la app; cada llamada da un mapa nuevo.
    public static Map<String, String> getWebViewParams() {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        // Until setLocale has run, the device language is used, e.g. "es".
        params.put("locale", Localization.languageCode != null ? Localization.languageCode : Locale.getDefault().getLanguage());
        params.put("timezone", getTimezoneId());
        return params;
    }

    // La zona horaria elegida por el usuario en ajustes; si no hay, la del dispositivo.
    public static String getTimezoneId() {
        UserData userData = MainActivity.getUserData();
        if (userData != null && !StringUtils.isNullOrEmpty(userData.datetime_zone))
            return userData.datetime_zone;
        return TimeZone.getDefault().getID();
    }

    public static void showToast(Context context, int stringResId) {
        Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Fragment fragment, String text) {
        // A detached fragment has no context, so the main activity is used instead.
        Context context = fragment.getContext() != null ? fragment.getContext() : mainActivity;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void abrirChat(NavController navController, String chatName, String chatImage, String receiverUid) {
        Bundle args = new Bundle();
        args.putString(ChatFragment.KEY_ARG_CHAT_NAME, chatName);
        args.putString(ChatFragment.KEY_ARG_CHAT_IMAGE, chatImage);
        args.putString(ChatFragment.KEY_ARG_RECEIVER_UID, receiverUid);
        navController.navigate(R.id.dest_chat, args);
    }

    // Abre el enlace fuera de la app (navegador); sin enlace no hace nada.
    public static void openUrl(Fragment fragment, String url) {
        // A null or empty url does nothing.
        if (StringUtils.isNullOrEmpty(url))
            return;
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs now, before this method returns. From any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnCompleteOnUiThread(boolean success, String errorMessage, CompletionListener listener) {
        // The listener is always called on the main thread, whichever thread reports completion.
        runOnUiThread(() -> listener.onComplete(success, errorMessage));
    }

    // Consulta la hora del servidor: offset = reloj del dispositivo - reloj del servidor.
    public static void updateOffsetMillis() {
        TimeApi.index((success, timeMillis) -> {
            // A failed request keeps the previous offset, 0 at first. Example: device 1 000 500
            // and server 1 000 000 give 500, so server time = device time - offset.
            if (success)
                offsetMillis = System.currentTimeMillis() - timeMillis;
        });
    }

    public static long getOffsetMillis() {
        return offsetMillis;
    }

    public static String defaultChannelImageUrl() {
        // Uses the web base, not the API base: <web_base_url>/images/default-channel.png.
        return buildUrl(false, Arrays.asList("images", "default-channel.png"), null);
    }
}
