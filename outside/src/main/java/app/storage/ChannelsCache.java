/*
 * Caches one channel list response in memory for up to 60 seconds, keyed by the request params.
 * fetchChannels returns the cached response only when no forced update is asked for and the params
 * match the last successful request. Otherwise it calls PaymentApi.getChannels and, on the UI
 * thread, either stores the result with its params and time or clears the cache. Any failure,
 * empty channel list, non-success code, or missing session or system version leaves all three
 * cache fields reset by clear().
 */
package app.storage;

import android.content.Context;

import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.SessionProvider;
import com.zalsabex.sdk.networking.model.ChannelsReq;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PayRequest;

import java.util.Map;

import app.api.PaymentApi;
import app.text.StringUtils;
import bolts.Continuation;
import bolts.Task;
import com.zalsabex.sdk.helper.Logger;

import org.json.JSONObject;

public class ChannelsCache {
    private static volatile ChannelsCache INSTANCE;

    /**
     * Last successful response; null means nothing is cached, and it is set together with
     * lastParams and cachedAt.
     */
    private ChannelsResp cachedResp;

    /**
     * Milliseconds since epoch of the last successful fetch; 0 after clear().
     */
    private long cachedAt = 0;

    private String lastParams;

    public static ChannelsCache getInstance() {
        if (INSTANCE == null) {
            synchronized (ChannelsCache.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ChannelsCache();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Resets all three fields, so the next call always goes to the network.
     */
    public void clear() {
        cachedAt = 0;
        cachedResp = null;
        lastParams = null;
    }

    public Task<ChannelsResp> fetchChannels(final Context context, boolean forceUpdate, final PayRequest payRequest) {
        if (SessionProvider.getCurrentSession() == null || PlatformSdk.getSystemVersion() == null) {
            // Channels are only fetched with a current session and a system version
            clear();
            return Task.forResult(null);
        }

        Map params = ChannelsReq.toParams(context, payRequest);
        // Cache key: the params as a JSON string with the rebate id appended, so a change in
        // either the params or the rebate id misses the cache.
        final String currentParams = new JSONObject(params).toString() + payRequest.getRebateInfo().getRebateId();
        // Use cached channels if it's no more than 60s old, and params not changed
        if (!forceUpdate
                && cachedResp != null
                && (System.currentTimeMillis() - cachedAt) <= 60000L
                && StringUtils.equalsSafe(lastParams, currentParams)
        ) {
            // Reached when elapsed time is at most 60000 ms; with cachedAt = 1000, a call at 61000
            // hits and a call at 61001 goes to the network.
            Logger.logInfo("Cache hit: " + lastParams);
            return Task.forResult(cachedResp);
        }
        // The params are stored together with the response once the request succeeds. A failed
        // response clears the cache through clear().

        return PaymentApi
                .getChannels(context, payRequest, params)
                .continueWith(new Continuation<ChannelsResp, ChannelsResp>() {
                    // Runs on the UI thread executor, so the cache fields are only written there
                    // once the request finishes.
                    @Override
                    public ChannelsResp then(Task<ChannelsResp> task) {
                        if (task.isFaulted() || task.getResult() == null) {
                            clear();
                            return null;
                        }
                        ChannelsResp result = task.getResult();
                        // Only a SUCCESS code with a non-empty channel list is cached; any other
                        // response clears the cache and yields a null result.
                        if (result.getErrorCode() != ErrorCode2.SUCCESS.getCode().intValue()
                                || result.getChannels() == null
                                || result.getChannels().isEmpty()
                        ) {
                            clear();
                            return null;
                        }
                        cachedResp = result;
                        lastParams = currentParams; // Save the params for caching later
                        cachedAt = System.currentTimeMillis();
                        return result;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }
}
