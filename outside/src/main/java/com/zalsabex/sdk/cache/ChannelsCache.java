/*
 * Caches the last successful payment-channel response in a process-wide singleton for up to 60
 * seconds, keyed by the request parameters plus the item owner's identifier. fetchChannels either
 * returns the cached response as a completed Task, or calls PaymentApiService.getPaymentChannels
 * and handles the result in a continuation run on the UI thread executor. That continuation stores
 * a successful non-empty response and clears all three cache fields on any other outcome. Every
 * caller shares these fields through getInstance.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.model.ChannelsReq;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.service.PaymentApiService;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PaymentItem;

import java.util.Map;

import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;
import util.StringUtils;

public class ChannelsCache {
    /**
     * volatile so that double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile ChannelsCache instance;
    private ChannelsResp cachedResponse;
    private long cachedAt = 0;
    private String lastRequestKey;

    public static ChannelsCache getInstance() {
        if (instance == null) {
            synchronized (ChannelsCache.class) {
                if (instance == null) {
                    instance = new ChannelsCache();
                }
            }
        }
        return instance;
    }

    public void clearCache() {
        cachedAt = 0;
        cachedResponse = null;
        lastRequestKey = null;
    }

    public Task fetchChannels(
            Context context,
            boolean reset,
            PaymentItem item) {
        // Without a session or an app version code nothing is fetched: the cache is dropped and
        // the task completes with null.
        if (Session.getCurrentSession() == null || SdkFacade.getAppVersionCode() == null) {
            clearCache();
            return Task.forResult(null);
        }

        // Build the request params
        Map params = ChannelsReq.buildParams(context, item);

        // Build a key by serializing the map
        final String requestKey = (new JSONObject(params)).toString() + item.getOwner().getIdentifier();

        if (!reset) {
            // Try to return from cache if available
            boolean expired = System.currentTimeMillis() - cachedAt > 60000;
            if (cachedResponse != null && !expired && StringUtils.areEqual(
                    lastRequestKey, requestKey)) {
                Logger.debug("Cache hit: " + lastRequestKey);
                return Task.forResult(cachedResponse);
            }
        }

        return PaymentApiService.getPaymentChannels(context, item, params)
                .continueWith(new Continuation() {
                    @Override
                    public ChannelsResp then(Task task) {
                        if (task.isFaulted() || task.getResult() == null) {
                            clearCache();
                            return null;

                        }

                        ChannelsResp resp = (ChannelsResp) task.getResult();
                        // A non-success error code clears the cache but still returns the response
                        // so the caller can read the code; faults and empty channel lists yield
                        // null instead.
                        if (resp.getErrorCode() != ErrorCode2.SUCCESS.getCode()) {
                            clearCache();
                            return resp;
                        }

                        // When the response is empty, clear caches.
                        if (resp.getChannels() == null || resp.getChannels().isEmpty()) {
                            clearCache();
                            return null;
                        }

                        // Key and time are set together with the response, so the hit check always
                        // compares against the request that produced it.
                        cachedResponse = resp;
                        lastRequestKey = requestKey;
                        cachedAt = System.currentTimeMillis();

                        return resp;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

}
