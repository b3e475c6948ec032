/*
 * Shows a tipster's public profile page. The alias, the login rule and an optional stats flag come
 * from the arguments, or from the signed-in user's data when no alias argument is given.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class PublicProfileWebViewFragment extends WebViewFragment {

    public static final String KEY_ARG_ALIAS = "alias";
    public static final String KEY_ARG_REQUIERE_SESION_INICIADA = "requiereSesionIniciada";
    public static final String KEY_ARG_VER_ESTADISTICAS = "verEstadisticas";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        String alias;
        // Login is required by default, and this default is what applies in the own-profile branch
        // below.
        boolean requiereSesionIniciada = true;
        Map<String, String> params = null;

        if (args == null || !args.containsKey(KEY_ARG_ALIAS)) {
            UserData userData = MainActivity.getUserData();
            // Without user data, the literal {userAlias} placeholder goes into the path instead of
            // a real alias.
            alias = userData != null ? userData.alias : "{userAlias}";
        } else {
            alias = args.getString(KEY_ARG_ALIAS);
            // A missing key reads as false, so a caller that passes only an alias gets a page that
            // loads without login.
            requiereSesionIniciada = args.getBoolean(KEY_ARG_REQUIERE_SESION_INICIADA);
            // For example, alias abc with verEstadisticas true gives the path tipster, m, abc plus
            // the extra query param stats=true.
            if (args.getBoolean(KEY_ARG_VER_ESTADISTICAS, false)) {
                params = new HashMap<>();
                params.put("stats", "true");
            }
        }
        init(Arrays.asList("tipster", "m", alias), params, null, requiereSesionIniciada);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
