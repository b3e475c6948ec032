/*
 * Wraps the account endpoints: reading one user's basic profile, reading and saving the signed-in
 * user's own account and settings, and one-shot actions such as the delete-account email, enabling
 * or disabling an account by email, and hiding the premium toasts. Each method builds its URL with
 * App.buildApiUrl, makes one request and answers through its listener once the response arrives.
 * getUserData uses AndroidNetworking directly, while every other method goes through HttpAuth. The
 * two readers parse JSON into UserData; the writers pass the body's success flag and errorMessage
 * to a CompletionListener, and no state is shared between calls.
 */
package lorvivik.ideappsolutions.com.api;

import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.UserData;

public class UserApi {
    /**
     * Gets success true only when a UserData was built; on failure user is null.
     */
    public interface GetUserDataListener {
        void onComplete(boolean success, UserData user);
    }

    public class IndexResult {}

    /**
     * Reads the basic profile of the user with the given uid from tipster-basic-data/{uid}; the
     * listener is called once on either path and must not be null.
     */
    public static void getUserData(String userUid, GetUserDataListener listener) {
        String url = App.buildApiUrl(Arrays.asList("tipster-basic-data", userUid), null);
        AndroidNetworking.get(url).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                UserData user = null;
                try {
                    // The body's own success flag decides whether data is read; a false flag
                    // leaves user null and reports failure.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONObject data = response.getJSONObject("data");

                        user = new UserData();
                        // The uid comes from the argument, not from the response.
                        user.uid = userUid;
                        user.alias = data.getString("alias");
                        user.image = data.getString("image");
                        user.name = data.getString("name");
                        // sport comes as a string; an empty or non-numeric value, as for a
                        // non-tipster, gives 0.
                        user.sportId = Numero.parseInt(data.getString("sport"), 0);
                        // These flags arrive as strings and are true only for exactly "1"; any
                        // other value, "true" included, gives false.
                        user.hasPublicProfile = data.getString("hasPublicProfile").equals("1");
                        user.isActive = data.getString("active").equals("1");
                        user.isPublic = data.getString("isPublic").equals("1");

                        // These four keys are optional: when absent the field keeps the value
                        // UserData starts with, whereas the keys read with getString must be
                        // present.
                        if (data.has("isTipster")) {
                            user.isTipster = data.getBoolean("isTipster");
                        }
                        if (data.has("tipsterId")) {
                            user.tipsterId = data.getInt("tipsterId");
                        }
                        if (data.has("isPremium")) {
                            user.isPremium = data.getBoolean("isPremium");
                        }
                        if (data.has("isPublishPastPicksEnabled")) {
                            user.isPublishPastPicksEnabled = data.getBoolean("isPublishPastPicksEnabled");
                        }

                        user.translations_locale = data.getString("translations_locale");
                        user.datetime_zone = data.getString("datetime_zone");

                        // Missing toast flags default to false.
                        user.showToastCanApplyToPremium = data.optBoolean("show_toast_can_apply_to_premium", false);
                        user.showToastPromotedToPremium = data.optBoolean("show_toast_promoted_to_premium", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listener.onComplete(user != null, user);
            }

            @Override
            public void onError(ANError anError) {
                // A network or HTTP error reports failure without a user.
                listener.onComplete(false, null);
            }
        });
    }

    /**
     * Loads the signed-in user's own account; biography and service are handed to the URL builder
     * as the strings "true" or "false", e.g. (true, false) gives biography "true" and service
     * "false".
     */
    public static void getMyAccountData(boolean biography, boolean service, GetUserDataListener listener) {
        String url = App.buildApiUrl("my-account", new HashMap<String, String>() {{
            put("biography", String.valueOf(biography));
            put("service", String.valueOf(service));
        }});
        HttpAuth.get(url, new Http.HttpListener() {
            @Override
            public void onCompleted(boolean success, JSONObject response) {
                UserData user = null;
                // A transport failure skips parsing and reports false with a null user.
                if (success) {
                    try {
                        boolean apiSuccess = response.getBoolean("success");
                        if (apiSuccess) {
                            JSONObject data = response.getJSONObject("data");

                            JSONObject userJson = data.getJSONObject("user");
                            // tipster is optional: when it is absent or not an object, every
                            // tipster field keeps its starting value, so a non-tipster account is
                            // parsed from user alone.
                            JSONObject tipsterJson = data.optJSONObject("tipster");

                            user = new UserData();
                            user.uid = userJson.getString("uid");
                            user.bannerImage = userJson.getString("banner_image");
                            user.image = userJson.getString("image");
                            user.name = userJson.getString("name");
                            user.alias = userJson.getString("alias");
                            user.isTipster = userJson.getBoolean("is_tipster");
                            user.translations_locale = userJson.getString("translations_locale");
                            user.datetime_zone = userJson.getString("datetime_zone");
                            user.country_id = userJson.optInt("country_id");
                            user.communicationsConsent = JsonUtils.optBoolean(userJson, "communications_consent");

                            if (tipsterJson != null) {
                                // optInt gives 0 when id or sport_id is missing, whereas the is_*
                                // keys use getBoolean and throw when absent, which fails the whole
                                // parse.
                                user.tipsterId = tipsterJson.optInt("id");
                                user.sportId = tipsterJson.optInt("sport_id", 0);
                                user.isActive = tipsterJson.getBoolean("is_active");
                                user.isPremium = tipsterJson.getBoolean("is_premium");
                                user.isPublishPastPicksEnabled = tipsterJson.getBoolean("is_publish_past_picks_enabled");
                                user.twitterUrl = JsonUtils.optString(tipsterJson, "twitter_url");
                                user.telegramUrl = JsonUtils.optString(tipsterJson, "telegram_url");
                                user.instagramUrl = JsonUtils.optString(tipsterJson, "instagram_url");
                                user.facebookUrl = JsonUtils.optString(tipsterJson, "facebook_url");
                                user.biography = JsonUtils.optString(tipsterJson, "biography");
                                user.serviceDescriptionService = JsonUtils.optString(tipsterJson, "service_description_service");
                                user.serviceDescriptionPicks = JsonUtils.optString(tipsterJson, "service_description_picks");
                                user.serviceDescriptionStake = JsonUtils.optString(tipsterJson, "service_description_stake");
                                user.serviceDescriptionMarket = JsonUtils.optString(tipsterJson, "service_description_market");
                                user.serviceDescriptionPublishingTime = JsonUtils.optString(tipsterJson, "service_description_publishing_time");
                                user.hasPublicProfile = tipsterJson.getBoolean("is_public");
                                // tipster_type_id indexes the TipsterType constants by position,
                                // so 0 or a missing key selects the first constant, and the
                                // server's numbering has to follow the enum's declaration order.
                                user.tipsterTypeId = UserData.TipsterType.values()[tipsterJson.optInt("tipster_type_id")];
                                user.computedTipsterPremiumTypeId = JsonUtils.optInt(tipsterJson, "computed_tipster_premium_type_id");
                                user.computedTipsterPremiumTypeDescription = JsonUtils.optString(tipsterJson, "computed_tipster_premium_type_description");
                                user.tipsterPremiumTypeId = JsonUtils.optInt(tipsterJson, "tipster_premium_type_id");
                                user.tipsterPremiumTypeImage = JsonUtils.optString(tipsterJson, "tipster_premium_type_image");
                                user.tipsterPremiumTypeDescription = JsonUtils.optString(tipsterJson, "tipster_premium_type_description");
                                user.isPendingTipsterPremiumPromotion = tipsterJson.optBoolean("is_pending_tipster_premium_promotion", false);
                            }
                        }
                    } catch (JSONException e) {
                        // user is reset so that a parse failure after the object was created
                        // reports failure instead of a partly filled user.
                        e.printStackTrace();
                        user = null;
                    }
                }
                listener.onComplete(user != null, user);
            }
        });
    }

    /**
     * Saves the profile with HttpAuth.upload; name and alias are always sent, and the tipster-only
     * fields only when user.isTipster is true.
     */
    public static void storeMyAccountData(UserData user, File bannerImage, File image, CompletionListener listener) {
        String url = App.buildApiUrl("my-account", null);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", user.name);
        params.put("alias", user.alias);
        if (user.isTipster) {
            // A sportId of 0 or below sends no sport_id key at all.
            if (user.sportId > 0) {
                params.put("sport_id", String.valueOf(user.sportId));
            }
            params.put("twitter_url", user.twitterUrl);
            params.put("instagram_url", user.instagramUrl);
            params.put("telegram_url", user.telegramUrl);
            params.put("facebook_url", user.facebookUrl);
            params.put("biography", user.biography);
            params.put("service_description_service", user.serviceDescriptionService);
            params.put("service_description_market", user.serviceDescriptionMarket);
            params.put("service_description_picks", user.serviceDescriptionPicks);
            params.put("service_description_publishing_time", user.serviceDescriptionPublishingTime);
            params.put("service_description_stake", user.serviceDescriptionStake);
        }
        // Only non-null files are added, so passing null for either image adds no entry under its
        // key.
        HashMap<String, File> files = new HashMap<>();
        if (bannerImage != null) {
            files.put("banner_image", bannerImage);
        }
        if (image != null) {
            files.put("image", image);
        }

        // Same reporting rule as the other writers: a success flag in the body replaces the
        // transport result, and errorMessage is passed on.
        HttpAuth.upload(url, params, files, (success, response) -> {
            if (listener != null) {
                String errorMessage = null;
                if (response != null) {
                    errorMessage = JsonUtils.optString(response, "errorMessage");
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }

    /**
     * Posts the settings form to my-account/settings; country_id is sent as a decimal string and
     * communications_consent as "true" or "false".
     */
    public static void storeSettings(UserData user, CompletionListener listener){
        String url = App.buildApiUrl(Arrays.asList("my-account", "settings"), null);
        HashMap<String, String> params = new HashMap<>();
        params.put("translations_locale",user.translations_locale);
        params.put("country_id",String.valueOf(user.country_id));
        params.put("datetime_zone",user.datetime_zone);
        params.put("communications_consent", Boolean.toString(user.communicationsConsent));
        HttpAuth.post(url, params, (success, response) -> {
            if (listener != null) {
                String errorMessage = null;
                if (response != null) {
                    errorMessage = JsonUtils.optString(response, "errorMessage");
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }

    public static void sendDeleteAccountEmail(CompletionListener listener) {
        String url = App.buildApiUrl(Arrays.asList("apps", "send-delete-account-email"), null);
        // The request carries no parameters; only success is reported, and the error message
        // passed on is always null.
        HttpAuth.post(url, null, (success, response) -> {
            if (listener != null) {
                if (response != null) {
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, null);
            }
        });
    }

    public static void enableAccountByMail(String userEmail, CompletionListener listener) {
        String url = App.buildApiUrl(Arrays.asList("apps", "enable-account"), null) + "?user_email=" + Uri.encode(userEmail);
        HttpAuth.get(url, (success, response) -> {
            if (listener != null) {
                if (response != null) {
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, null);
            }
        });
    }

    public static void disableAccountByMail(String userEmail, CompletionListener listener) {
        // Same as enableAccountByMail but on the disable-account path; a body without a success
        // key keeps the transport result.
        String url = App.buildApiUrl(Arrays.asList("apps", "disable-account"), null) + "?user_email=" + Uri.encode(userEmail);
        HttpAuth.get(url, (success, response) -> {
            if (listener != null) {
                if (response != null) {
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, null);
            }
        });
    }

    /**
     * Posts with no parameters to hide-toast-can-apply-to-premium; the matching flag read back by
     * getUserData is show_toast_can_apply_to_premium.
     */
    public static void hideToastCanApplyToPremium(CompletionListener listener) {
        String url = App.buildApiUrl(Arrays.asList("apps", "hide-toast-can-apply-to-premium"), null);
        HttpAuth.post(url, null, (success, response) -> {
            if (listener != null) {
                String errorMessage = null;
                if (response != null) {
                    errorMessage = JsonUtils.optString(response, "errorMessage");
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }

    /**
     * Same as hideToastCanApplyToPremium for the promoted-to-premium toast, whose flag getUserData
     * reads as show_toast_promoted_to_premium.
     */
    public static void hideToastPromotedToPremium(CompletionListener listener) {
        String url = App.buildApiUrl(Arrays.asList("apps", "hide-toast-promoted-to-premium"), null);
        HttpAuth.post(url, null, (success, response) -> {
            if (listener != null) {
                String errorMessage = null;
                if (response != null) {
                    errorMessage = JsonUtils.optString(response, "errorMessage");
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }
}
