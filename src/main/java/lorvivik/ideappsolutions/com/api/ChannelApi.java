/*
 * Reads, creates, updates and deletes channels under apps/channels, and unsubscribes from a
 * tipster's service. index, show and storeUpdate share channelFromJson to turn a channel object
 * into a Channel. Every callback guards against a null listener except the unsubscribe path, which
 * catches listener exceptions instead. storeUpdate and destroy let a "success" flag in the
 * response body override the transport result and pass along the body's "errorMessage".
 */
package lorvivik.ideappsolutions.com.api;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.models.Price;

public class ChannelApi
{
    /**
     * id and is_premium are required and throw when absent. Prices are read only for premium
     * channels that carry a "prices" array; free channels keep whatever prices the new Channel
     * starts with.
     */
    private static Channel channelFromJson(JSONObject jObject) throws JSONException
    {
        Channel channel = new Channel();
        channel.id = jObject.getInt("id");
        channel.image = JsonUtils.optString(jObject, "image"); // can be null
        channel.name = JsonUtils.optString(jObject, "name"); // should never be null
        channel.description = JsonUtils.optString(jObject, "description"); // should never be null
        // The server's premium flag is stored inverted, as isFree.
        channel.isFree = !jObject.getBoolean("is_premium");
        if (!channel.isFree && jObject.has("prices"))
        {
            channel.prices = new ArrayList<>();
            JSONArray jPrices = jObject.getJSONArray("prices");
            for (int i = 0; i < jPrices.length(); i++)
            {
                JSONObject jPrice = jPrices.getJSONObject(i);
                Price price = new Price();
                price.quantity = jPrice.getInt("quantity");
                // The plan number is taken as the position of a PricePlan constant: plan 1 picks
                // the second constant. A number outside the enum throws, and callers treat that as
                // a parse failure.
                price.plan = Price.PricePlan.values()[jPrice.getInt("plan")];
                price.price = jPrice.getDouble("price");
                channel.prices.add(price);
            }
        }
        return channel;
    }

    public static void index(final boolean premiumChannels, final IndexListener listener)
    {
        List<String> segments = Arrays.asList("apps", "channels");
        // The filter is sent only when premium channels are requested; false sends no filter at
        // all, not is_premium=0.
        Map<String, String> params = premiumChannels ? new HashMap<String, String>() : null;
        if (premiumChannels)
        {
            params.put("is_premium", "1");
        }
        String url = App.buildApiUrl(segments, params);
        HttpAuth.get(url, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
                return;
            }

            ArrayList<Channel> channels = new ArrayList<>();
            try
            {
                // One malformed channel fails the whole index, and the listener gets false and
                // null instead of a partial list.
                JSONArray jChannels = returnData.getJSONArray("data");
                for (int i = 0; i < jChannels.length(); i++)
                {
                    channels.add(channelFromJson(jChannels.getJSONObject(i)));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
                return;
            }
            if (listener != null)
            {
                listener.onComplete(true, channels);
            }
        });
    }

    public interface IndexListener
    {
        void onComplete(boolean success, ArrayList<Channel> channels);
    }

    public static void show(final int id, final ShowListener listener)
    {
        List<String> segments = Arrays.asList("apps", "channels", String.valueOf(id));
        String url = App.buildApiUrl(segments, null);
        HttpAuth.get(url, (bool, returnData) ->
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
                // show reads a single object under "data", unlike index, which reads an array.
                JSONObject jChannel = returnData.getJSONObject("data");
                Channel channel = channelFromJson(jChannel);
                if (listener != null)
                {
                    listener.onComplete(true, channel);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
            }
        });
    }

    public interface ShowListener
    {
        void onComplete(boolean success, Channel channel);
    }

    /**
     * Creates the channel when its id is 0 and updates it otherwise. The image is sent only when a
     * file is given. Prices always travel as one JSON string, even for free channels.
     */
    public static void storeUpdate(final Channel channel, File imageFile, ArrayList<Price> prices, final StoreUpdateListener listener)
    {
        HashMap<String, String> params = new HashMap<>();
        String url;
        if (channel.id == 0)
        {
            url = App.buildApiUrl(Arrays.asList("apps", "channels"), null);
        }
        else
        {
            url = App.buildApiUrl(Arrays.asList("apps", "channels", String.valueOf(channel.id)), null);
            // Updates go through the same upload call with a "_method" field of PUT instead of a
            // separate HTTP verb.
            params.put("_method", "PUT");
        }
        params.put("name", channel.name);
        params.put("description", channel.description);
        params.put("is_premium", channel.isFree ? "0" : "1");
        HashMap<String, File> files = new HashMap<>();
        if (imageFile != null)
        {
            files.put("image", imageFile);
        }

        // prices
        Gson gson = new Gson();
        // Gson turns a null prices list into the string "null".
        params.put("pricesJson", gson.toJson(prices));

        HttpAuth.upload(url, params, files, (bool, returnData) ->
        {
            if (listener == null)
            {
                return;
            }

            String errorMessage = null;
            Channel storedChannel = null;
            if (returnData != null)
            {
                errorMessage = JsonUtils.optString(returnData, "errorMessage");
                // The body's "success" overrides the upload outcome when present.
                bool = returnData.optBoolean("success", bool);
                try
                {
                    // storedChannel stays null when "data" is missing or unparsable, even if
                    // success is true.
                    storedChannel = channelFromJson(returnData.getJSONObject("data"));
                }
                catch (Exception ignored)
                {
                }
            }
            listener.onComplete(bool, errorMessage, storedChannel);
        });
    }

    public interface StoreUpdateListener
    {
        void onComplete(boolean success, String errorMessage, Channel storedChannel);
    }

    /**
     * Deleting apps/channels/{id}; the body's "success" and "errorMessage" take precedence over
     * the transport result.
     */
    public static void destroy(int channelId, final CompletionListener listener)
    {
        List<String> segments = Arrays.asList("apps", "channels", String.valueOf(channelId));
        String url = App.buildApiUrl(segments, null);

        HttpAuth.delete(url, null, (bool, data) ->
        {
            if (listener == null)
            {
                return;
            }
            String errorMessage = null;
            if (data != null)
            {
                errorMessage = JsonUtils.optString(data, "errorMessage");
                bool = data.optBoolean("success", bool);
            }
            listener.onComplete(bool, errorMessage);
        });
    }

	/**
	 * Unsubscribes from a tipster's service at tipsters/{alias}/services/{channelId}/unsubscribe,
	 * built with App.buildUrl rather than buildApiUrl. No error message is ever passed on.
	 */
	public static void salirDelCanal(String tipsterAlias,int channelId, final CompletionListener listener)
    {
        List<String> segments = Arrays.asList("tipsters", tipsterAlias,"services",String.valueOf(channelId),"unsubscribe");
        String url = App.buildUrl(false,segments, null);

        HttpAuth.delete(url, null, new Http.HttpListener()
        {
            @Override
            public void onCompleted(boolean b, JSONObject data)
            {
                if(!b || data == null){

                    if (listener!=null){
                        listener.onComplete(false, null);
                    }
                    return;
                }

                boolean success;

                try
                {
                    // The body must hold a boolean "success"; if it is missing or of another type,
                    // failure is reported.
                    success=data.getBoolean("success");
                }
                catch (Exception ex)
                {
                    if (listener!=null){
                        listener.onComplete(false, null);
                    }
                    return;
                }
                try
                {
                    // Exceptions thrown from this call are caught and dropped.
                    listener.onComplete(success, null);
                }
                catch (Exception ex)
                {

                }
            }
        });
    }


}
