/*
 * Sends analytics events for join, signaling login, auth, voice connect and voice quality to the
 * event report addresses from the net configs. The constructor decides once whether reporting is
 * on, keeping the address list and token only when both are present; isEnabled reads that
 * decision. Each public report method builds a typed payload from the stored identity fields and
 * its arguments, serializes it to a JSON string, wraps it with an event type and passes it to
 * sendAsync. A background task then encrypts the wrapper and posts it to the addresses in order
 * until one succeeds.
 */
package app.signaling;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import app.voip.util.AesCipher;
import app.voip.util.DeviceInfo;
import app.voip.util.NetworkExecutor;
import app.voip.util.AuthRequest;

import android.os.Build;

import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaAuthPayload;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VodkaPayload;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 事件上报器
 * 负责向服务器上报各种事件
 */
public class EventReporter {
    /**
     * Shared by all instances and used both for the inner payloads and for the outer VodkaPayload
     * wrapper.
     */
    private static final Gson gson = new Gson();
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Either empty, when reporting is off, or an unmodifiable copy of the configured addresses, so
     * later changes to the net configs do not reach this reporter.
     */
    private final List eventReportAddresses;
    private final String eventReportToken;

    private final String appKey;
    private final String appSecret;
    private final String serverId;
    private final String region;
    private final String accountId;

    public EventReporter(VodkaNetConfigs netConfigs, String token, String appKey, String appSecret, String serverId, String region, String accountId) {
        // Null identity values become empty strings before they reach any payload constructor.
        this.appKey = safe(appKey);
        this.appSecret = safe(appSecret);
        this.serverId = safe(serverId);
        this.region = safe(region);
        this.accountId = safe(accountId);

        List initAddresses = java.util.Collections.emptyList();
        String initToken = token;
        // The checks run in order, and each failing check clears the token and leaves the address
        // list empty. Any one missing piece therefore turns isEnabled off for the life of this
        // object.
        if (netConfigs == null) {
            Timber.e("netConfigs is null, cannot create event reporter");
            initToken = "";
        } else if (!netConfigs.isEventReportEnable()) {
            Timber.d("eventReport is disabled, event reporter will not start");
            initToken = "";
        } else {
            List list = netConfigs.getEventReportAddresses();
            if (list.isEmpty()) {
                Timber.e("eventReportAddress is null, cannot create event reporter");
                initToken = "";
            } else if (token == null || token.isEmpty()) {
                Timber.d("eventReport token is empty, cannot create event reporter");
                initToken = "";
            } else {
                initAddresses = java.util.Collections.unmodifiableList(new ArrayList<>(list));
            }
        }
        this.eventReportAddresses = initAddresses;
        this.eventReportToken = initToken;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    private static String describeError(Exception error) {
        String localized = error.getLocalizedMessage();
        if (localized == null) {
            return error.getClass().getSimpleName();
        }
        return error.getClass().getSimpleName() + ": " + AuthRequest.redactAll(localized);
    }

    /**
     * 异步发送事件
     */
    private void sendAsync(VodkaPayload event) {
        // Null events and disabled reporters return at once on the caller's thread. Otherwise
        // posting is handed to NetworkExecutor.runInBackground instead of running here.
        if (event == null || !isEnabled()) return;
        NetworkExecutor.runInBackground(() -> {
            postToUrls(event, eventReportAddresses, eventReportToken);
        });
    }

    /**
     * 发送事件到服务器
     */
    private void postToUrls(VodkaPayload event, List<String> urls, String token) {
        try {
            // The wrapper is serialized again, so its payload field holds a JSON string nested
            // inside the outer JSON. The logged length is that inner string's length.
            String jsonStr = gson.toJson(event);
            Timber.d("Sending LogEvent: eventType=%s, payloadLength=%d", event.getEventType(), event.getPayload() == null ? 0 : event.getPayload().length());

            // Encryption happens once, and the same bytes are sent to each address.
            byte[] encryptedData = AesCipher.encryptString(jsonStr);
            Timber.d("Encrypted LogEvent bytes: %d", encryptedData.length);

            // Addresses are tried in list order. With [A, B], a non-2xx status or an IOException
            // from A moves on to B, and a 2xx from B returns without logging the final error.
            for (String url : urls) {
                Timber.d("Sending LogEvent to URL: %s", AuthRequest.redactAll(url));
                // Each entry is used as a base, with the path /LogEvent appended directly to it.
                String targetUrl = url + "/LogEvent";
                RequestBody requestBody = RequestBody.create(encryptedData, jsonMediaType);
                
                Request request = new Request.Builder()
                        .url(targetUrl)
                        .header("X-GA", "v1 1")
                        .header("Authorization", "bearer " + token)
                        .post(requestBody)
                        .build();

                // try-with-resources closes each response before the next address is tried or the
                // method returns.
                try (Response response = HttpClients.execute(request)) {
                    if (response.isSuccessful()) {
                        Timber.d("LogEvent response: %s", response.code());
                        return;
                    }
                    Timber.w("LogEvent request failed, switch to next URL: eventType=%s, code=%d", event.getEventType(), response.code());
                } catch (IOException e) {
                    Timber.w("LogEvent request failed, switch to next URL: eventType=%s, error=%s", event.getEventType(), AuthRequest.redactAll(e.getMessage()));
                }
            }
            Timber.e("LogEvent request failed after all URLs tried: eventType=%s", event.getEventType());
        } catch (Exception e) {
            Timber.e("Failed to send log event:%s, error=%s", event.getEventType(), describeError(e));
        }
    }

    /**
     * True only when the constructor kept both a non-empty address list and a non-empty token.
     */
    public boolean isEnabled() {
        return !eventReportAddresses.isEmpty() && !eventReportToken.isEmpty();
    }

    public void reportJoin(String roomId, int isSuccess) {
        VodkaJoinPayload payload = new VodkaJoinPayload(
                appKey,
                roomId,
                appSecret,
                serverId,
                isSuccess
        );
        sendAsync(new VodkaPayload(EventType.VodkaJoin, gson.toJson(payload)));
    }

    public void reportSignalingLogin(String roomId, String traceId, int type, long elapseTimeMs, int isSuccess, boolean hasNetwork) {
        // hasNetwork is sent as the string "true" or "false" rather than a boolean.
        VodkaSignalingLoginPayload loginPayload = new VodkaSignalingLoginPayload(
                appKey,
                roomId,
                appSecret,
                serverId,
                traceId,
                type,
                isSuccess,
                elapseTimeMs,
                hasNetwork ? "true" : "false"
        );
        sendAsync(new VodkaPayload(EventType.VodkaSignalingLogin, gson.toJson(loginPayload)));
    }

    public void reportAuth(int isSuccess, long elapseTimeMs) {
        // The platform is the fixed text "Android", OS version and model come from Build, and
        // isSuccess is turned into text, so 1 becomes "1".
        VodkaAuthPayload authPayload = new VodkaAuthPayload(
                appKey,
                appSecret,
                serverId,
                region,
                "Android",
                Build.VERSION.RELEASE,
                Build.MODEL,
                accountId,
                elapseTimeMs,
                String.valueOf(isSuccess),
                DeviceInfo.getPrimaryAbi(),
                DeviceInfo.getCpuCoreCount()
        );
        sendAsync(new VodkaPayload(EventType.VodkaAuth, gson.toJson(authPayload)));
    }

    public void reportVoiceConnect(String roomId, String traceId, int type, long elapseTimeMs, VodkaConnectState state) {
        // The fifth payload argument is always 0 here, and the connect state is sent as
        // state.getValue().
        VodkaVoiceConnectPayload connectPayload = new VodkaVoiceConnectPayload(
                appKey,
                roomId,
                appSecret,
                serverId,
                0,
                traceId,
                type,
                elapseTimeMs,
                state.getValue()
        );
        sendAsync(new VodkaPayload(EventType.VodkaVoiceConnect, gson.toJson(connectPayload)));
    }

    public void reportVoiceQuality(String roomId, String traceId, int type, long timestampMs, long voiceOutDuration,
                                    float voiceOutQuality, double audioPkLostRate, double audioPkLatency, double audioJitter,
                                    double videoBitrate, double videoFramerate, double videoResolutionWidth, double videoResolutionHeight,
                                    String audioCodec, String voiceNetType) {
        // Arguments are positional, so reordering either this call or the constructor would swap
        // values of the same type without a compile error.
        VodkaVoiceQualityPayload qualityPayload = new VodkaVoiceQualityPayload(
                appKey,
                roomId,
                appSecret,
                serverId,
                timestampMs,
                voiceOutDuration,
                voiceOutQuality,
                traceId,
                type,
                audioPkLostRate,
                audioPkLatency,
                audioJitter,
                videoBitrate,
                videoFramerate,
                videoResolutionWidth,
                videoResolutionHeight,
                audioCodec,
                voiceNetType
        );
        sendAsync(new VodkaPayload(EventType.VodkaVoiceQuality, gson.toJson(qualityPayload)));
    }
}
