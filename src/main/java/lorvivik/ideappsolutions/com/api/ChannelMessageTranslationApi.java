/*
 * Translates channel messages and removes their stored translations. Both calls address the same
 * resource, apps/channels/{channelId}/messages-translations/{uid}. translate posts the message
 * text and locale and returns the translated text from the response's "data". destroy deletes that
 * resource and lets a "success" flag in the body override the transport result.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Message;

public class ChannelMessageTranslationApi
{
    public static void translate(String channelId, final Message message, final TranslationListener listener)
    {
        // message.uid is the last segment, so one translation resource exists for each message.
        List<String> segments = Arrays.asList("apps", "channels", channelId, "messages-translations", message.uid);
        String url = App.buildApiUrl(segments, null);

        HashMap<String, String> params = new HashMap<>();
        params.put("text_content", message.textContent);
        // fall back to spanish when the message has no locale
        String locale = !StringUtils.isNullOrEmpty(message.locale) ? message.locale : "es";
        params.put("locale", locale);

        HttpAuth.post(url, params, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
                return;
            }

            try
            {
                JSONObject data = returnData.getJSONObject("data");
                // optString gives an empty string when "text_content" is missing, so success can
                // come with empty text.
                String translatedText = data.optString("text_content");
                if (listener != null)
                {
                    listener.onComplete(true, translatedText);
                }
            }
            catch (Exception ex)
            {
                // A missing "data" object lands here and is reported as failure with no text.
                ex.printStackTrace();
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
            }
        });
    }

    public interface TranslationListener
    {
        void onComplete(boolean success, String translatedText);
    }

    /**
     * Removes the translation stored for a message; the listener gets success plus any server
     * error message.
     */
    public static void destroy(String channelId, final Message message, final CompletionListener listener)
    {
        // A message with no text is reported as removed at once, without a request.
        if (StringUtils.isNullOrEmpty(message.textContent))
        {
            listener.onComplete(true, null);
            return;
        }
        List<String> segments = Arrays.asList("apps", "channels", channelId, "messages-translations", message.uid);
        String url = App.buildApiUrl(segments, null);

        HttpAuth.delete(url, null, (bool, returnData) ->
        {
            if (listener != null)
            {
                String errorMessage = null;
                if (returnData != null)
                {
                    errorMessage = JsonUtils.optString(returnData, "errorMessage");
                    // The body's "success" value wins over the HTTP outcome when present.
                    bool = returnData.optBoolean("success", bool);
                }
                listener.onComplete(bool, errorMessage);
            }
        });
    }
}
