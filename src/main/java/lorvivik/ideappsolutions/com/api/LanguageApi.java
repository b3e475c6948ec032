/*
 * Downloads the list of languages with an authenticated GET. It maps each JSON object in "data" by
 * hand into a Language and reports the list through IndexListener. On transport failure, a null
 * body or any parse exception, the listener gets false and null. A null listener silently drops
 * the outcome.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Language;

public class LanguageApi {

    public static void index(IndexListener listener) {
        HttpAuth.get(App.buildApiUrl("languages", null), (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    JSONArray jsonData = resultJson.getJSONArray("data");
                    ArrayList<Language> languages = new ArrayList<>();
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonLanguage = jsonData.getJSONObject(i);
                        // Every field is read with a strict getter. So one entry that lacks id,
                        // name, locale, is_active or image_url, or has the wrong type, fails the
                        // whole list instead of skipping that entry.
                        Language language = new Language();
                        language.id = jsonLanguage.getInt("id");
                        language.name = jsonLanguage.getString("name");
                        language.locale = jsonLanguage.getString("locale");
                        language.is_active = jsonLanguage.getBoolean("is_active");
                        language.image_url = jsonLanguage.getString("image_url");
                        languages.add(language);
                    }
                    if (listener != null) {
                        listener.onComplete(true, languages);
                    }
                    // Without this return, a successful call would also fall through to the
                    // failure callback.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onComplete(false, null);
            }
        });
    }

    public interface IndexListener {
        void onComplete(boolean success, ArrayList<Language> languages);
    }
}
