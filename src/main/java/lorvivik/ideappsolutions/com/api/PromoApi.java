/*
 * Client for the account's promo codes over authenticated HTTP. index and show parse array or
 * object bodies through Promo.fromJson. storeUpdate creates or updates depending on whether the
 * promo already has an id, and flattens optional limits into has_* flags plus values. destroy
 * deletes by id. Listeners are called straight from the HTTP callback. index and show call theirs
 * without a null check, so they need a non-null listener.
 */
package lorvivik.ideappsolutions.com.api;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Promo;

public class PromoApi {

    public static void index(IndexListener listener) {
        HttpAuth.getArray(App.buildApiUrl(Arrays.asList("my-account", "promos"), null), new Http.HttpListenerArray() {
            @Override
            public void onCompleted(boolean success, JSONArray resultJson) {
                ArrayList<Promo> promos = null;
                if (success) {
                    try {
                        // An empty array leaves promos null while success stays true. Callers then
                        // see success with no list, not an empty list.
                        if (resultJson.length() > 0) {
                            ArrayList<Promo> loadedPromos = new ArrayList<>();
                            for (int i = 0; i < resultJson.length(); i++) {
                                loadedPromos.add(Promo.fromJson(resultJson.getJSONObject(i)));
                            }
                            promos = loadedPromos;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                listener.onComplete(success, promos);
            }
        });
    }

    public static void show(int id, ShowListener listener) {
        HttpAuth.get(App.buildApiUrl(Arrays.asList("my-account", "promos", String.valueOf(id)), null), new Http.HttpListener() {
            @Override
            public void onCompleted(boolean success, JSONObject resultJson) {
                Promo promo = null;
                if (success) {
                    try {
                        // The whole response body is handed to Promo.fromJson, so the promo fields
                        // are read from the top level of the response.
                        promo = Promo.fromJson(resultJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                listener.onComplete(success, promo);
            }
        });
    }

    public static void storeUpdate(Promo promo, StoreUpdateListener listener) {
        HashMap<String, String> stringParams = new HashMap<>();
        String url;
        // An id of 0 marks a new promo, which is posted to the collection URL. Any other id posts
        // to the promo's own URL and adds _method=PUT to the POST body for the update.
        if (promo.id == 0) {
            url = App.buildApiUrl(Arrays.asList("my-account", "promos"), null);
        } else {
            url = App.buildApiUrl(Arrays.asList("my-account", "promos", String.valueOf(promo.id)), null);
            stringParams.put("_method", "PUT");
        }
        stringParams.put("code", promo.code);
        // Each optional limit is sent as a "1"/"0" flag, plus its value only when set. For
        // example, maxUses 5 gives has_max_uses=1 and max_uses=5, while null gives has_max_uses=0
        // and no max_uses key.
        boolean hasExpirationDate = promo.expirationDate != null;
        stringParams.put("has_expiration_date", hasExpirationDate ? "1" : "0");
        if (hasExpirationDate)
            stringParams.put("expiration_date", Fecha.toDateTimeISOString(promo.expirationDate, "UTC"));
        boolean hasMaxUses = promo.maxUses != null;
        stringParams.put("has_max_uses", hasMaxUses ? "1" : "0");
        if (hasMaxUses)
            stringParams.put("max_uses", String.valueOf(promo.maxUses));
        boolean hasMaxUsesPerUser = promo.maxUsesPerUser != null;
        stringParams.put("has_max_uses_per_user", hasMaxUsesPerUser ? "1" : "0");
        if (hasMaxUsesPerUser)
            stringParams.put("max_uses_per_user", String.valueOf(promo.maxUsesPerUser));
        stringParams.put("discount_percent", String.valueOf(promo.discountPercent));
        // The boolean settings are sent as "1" or "0" strings, like the has_* flags.
        stringParams.put("is_active", promo.isActive ? "1" : "0");
        stringParams.put("is_public", promo.isPublic ? "1" : "0");
        stringParams.put("is_only_new_users", promo.isOnlyNewUsers ? "1" : "0");
        // Gson serializes the channels collection to one JSON string, which is sent as a single
        // form field.
        stringParams.put("channelsJson", new Gson().toJson(promo.channels));
        HttpAuth.post(url, stringParams, (success, resultJson) -> {
            if (listener != null) {
                Promo resultPromo = null;
                String errorMessage = null;
                if (resultJson != null) {
                    // On success the body is parsed as the saved promo. A parse error leaves
                    // resultPromo null but still reports success. On failure only errorMessage is
                    // read, through JsonUtils.optString.
                    if (success) {
                        try {
                            resultPromo = Promo.fromJson(resultJson);
                        } catch (Exception e) {
                            //ignored
                        }
                    } else {
                        errorMessage = JsonUtils.optString(resultJson, "errorMessage");
                    }
                }
                listener.onComplete(success, errorMessage, resultPromo);
            }
        });
    }

    public static void destroy(int id, CompletionListener listener) {
        // The delete sends no parameters. An error message is read only when the call failed and a
        // body came back.
        HttpAuth.delete(App.buildApiUrl(Arrays.asList("my-account", "promos", String.valueOf(id)), null), null, (success, resultJson) -> {
            if (listener != null) {
                String errorMessage = null;
                if (resultJson != null) {
                    if (!success) {
                        errorMessage = JsonUtils.optString(resultJson, "errorMessage");
                    }
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }

    public interface IndexListener {
        void onComplete(boolean success, ArrayList<Promo> promos);
    }

    public interface ShowListener {
        void onComplete(boolean success, Promo promo);
    }

    public interface StoreUpdateListener {
        void onComplete(boolean success, String errorMessage, Promo promo);
    }
}
