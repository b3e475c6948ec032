/*
 * Fetches the data shown for one user's subscription to a tipster channel, with a GET to
 * tipster-basic-data/{alias}/{channelId}/{userId}. The response's "data" object becomes a
 * ChannelSubscription2, and a missing required field reports false and null.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.ChannelSubscription2;

public class ChannelSubscriptionApi
{
    public static void getChannelSubscriptionData(String tipsterAlias, String channelId, String userId, final GetDataListener listener)
    {
        List<String> segments = Arrays.asList("tipster-basic-data", tipsterAlias, channelId, userId);
        String url = App.buildApiUrl(segments, null);

        HttpAuth.get(url, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                listener.onComplete(false, null);
                return;
            }

            ChannelSubscription2 channelSubscription2;

            try
            {
                JSONObject data = returnData.getJSONObject("data");
                channelSubscription2 = new ChannelSubscription2();
                // name, image, alias and idService are required and throw when absent; the finish
                // date is the only optional field.
                channelSubscription2.tipsterName = data.getString("name");
                channelSubscription2.tipsterImage = data.getString("image");
                channelSubscription2.tipsterAlias = data.getString("alias");
                // optString gives an empty string when the key is missing. The date is stored as
                // null whenever StringUtils.isNullOrEmptyApi returns true for the value.
                channelSubscription2.subscriptionFinishDate = StringUtils.isNullOrEmptyApi(data.optString("subscriptionFinishDate")) ? null : data.optString("subscriptionFinishDate");
                channelSubscription2.idService = data.getString("idService");
            }
            catch (Exception ex)
            {
                listener. onComplete(false, null);
                return;
            }
            if (listener != null)
            {
                // Exceptions from the listener are dropped and do not reach the HTTP callback.
                try
                {
                    listener.onComplete(true, channelSubscription2);
                }
                catch (Exception ex)
                {
                }
            }
        });
    }

    public interface GetDataListener
    {
        void onComplete(boolean success, ChannelSubscription2 channelSubscription2);
    }
}
