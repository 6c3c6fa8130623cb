/*
 * Performs the login request and sends telemetry events whose delivery depends on that login.
 * login keeps the account, region, token and server-provided event settings in static fields. Each
 * log method reads those fields, builds a typed payload, turns it into JSON with the shared Gson
 * and passes it to sendLogEvent. sendLogEvent encrypts the event once and posts it to the
 * configured addresses in order until one succeeds. Auth events are held in pendingEvents and sent
 * only after a login answered with code 200 and a non-empty address list, so nothing is delivered
 * before login.
 */
package app.signaling;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.zalsabex.sdk.helper.Logger;

import android.os.Build;

import com.ixtefen.android.vodka.VodkaSDK;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaAuthPayload;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaPayload;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;
import com.google.gson.Gson;

import common.Sdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import renviro.Http;

import app.voip.util.AesCipher;
import app.voip.util.DeviceInfo;
import app.voip.util.NetworkExecutor;

/**
 * Abstract with only static members, so all state is process-wide and shared by every caller.
 */
public abstract class VodkaEventReporter {
    /**
     * Bearer token from the last successful login, sent with each event request. It is null before
     * that.
     */
    private static String accessToken;
    /**
     * Event settings from the login response. While this is null, sendLogEvent drops every event
     * with a warning.
     */
    private static Sdk.SDKEventParams eventParams;
    private static Sdk.SDKReportParams reportParams;
    private static String region;
    private static String accountId;
    private static final Gson gson = new Gson();
    /**
     * Auth events waiting to be sent. sendAuthEvent appends to the list and flushPendingEvents
     * empties it.
     */
    private static final List<VodkaPayload> pendingEvents = new ArrayList<>();

    /**
     * Falls back to 8000 ms when no settings exist or the server value is not positive. For
     * example, a server value of 0 gives 8000 and a value of 5000 gives 5000.
     */
    public static long getAudioQualityInterval() {
        int audioQualityInterval = 8000;
        if (eventParams != null && eventParams.getAudioQualityUploadInternalMs() > 0) {
            audioQualityInterval = eventParams.getAudioQualityUploadInternalMs();
        }

        Logger.info("Audio quality upload interval: %d ms", audioQualityInterval);
        return audioQualityInterval;
    }

    /**
     * Uses the accountId and region stored by login and the SDK's current channel, which are null
     * before login. Any exception from sending, including encryption errors, is logged and not
     * rethrown.
     */
    public static void logJoinChannel(int errorCode) {
        VodkaJoinPayload vodkaJoinPayload =
                new VodkaJoinPayload(
                        accountId,
                        VodkaSDK.getInstance().getCurrentChannelId(),
                        region,
                        VodkaSDK.getInstance().getConfig().getAppKey(),
                        errorCode);
        VodkaPayload logEvent =
                new VodkaPayload(EventType.VodkaJoin, gson.toJson(vodkaJoinPayload));
        try {
            sendLogEvent(logEvent);
        } catch (Exception e) {
            Logger.error(e, "Failed logEventJoinChannel");
        }
    }

    /**
     * The success flag is sent as the string "true" or "false", not as a boolean.
     */
    public static void logSignalingLogin(String signalingIp, int loginTimes, long timeMs, boolean success) {
        VodkaSignalingLoginPayload vodkaSignalingLoginPayload = new VodkaSignalingLoginPayload(accountId,
                VodkaSDK.getInstance().getCurrentChannelId(),
                region,
                VodkaSDK.getInstance().getConfig().getAppKey(),
                signalingIp,
                loginTimes,
                1,
                timeMs,
                success ? "true" : "false");
        VodkaPayload logEvent =
                new VodkaPayload(EventType.VodkaSignalingLogin, gson.toJson(vodkaSignalingLoginPayload));
        try {
            sendLogEvent(logEvent);
        } catch (Exception e) {
            Logger.error(e, "Failed logEventSignalingLogin");
        }
    }

    /**
     * The event is always queued rather than sent directly, and it is sent only through a flush.
     * The parameters shadow the static accountId and region fields.
     */
    public static void sendAuthEvent(int httpCode, String accountId, String region, long loginTimeMs) {
        VodkaAuthPayload vodkaAuthPayload =
                new VodkaAuthPayload(
                        accountId,
                        region,
                        VodkaSDK.getInstance().getConfig().getAppKey(),
                        VodkaSDK.getInstance().getSdkVersion(),
                        "Android",
                        Build.VERSION.RELEASE,
                        Build.MODEL,
                        VodkaSDK.getInstance().getConfig().getServerUrl(),
                        loginTimeMs,
                        String.valueOf(httpCode),
                        DeviceInfo.getPrimaryAbi(),
                        DeviceInfo.getCpuCoreCount());

        VodkaPayload logEvent = new VodkaPayload(EventType.VodkaAuth, gson.toJson(vodkaAuthPayload));

        // 缓存事件
        pendingEvents.add(logEvent);

        // 当 httpCode == 200 且 eventParams 不为空时，刷新缓存
        if (httpCode == 200
                && eventParams != null
                && eventParams.getAddressListList() != null
                && !eventParams.getAddressListList().isEmpty()) {
            // 尝试立即上报缓存的事件
            flushPendingEvents();
        } else {
            // This branch runs both for a non-200 code and for missing or empty addresses. In
            // either case the event stays queued until a later successful auth flushes it.
            Logger.warn("eventParams is null, cannot sendVodkaAuthEvent");
        }
    }

    /**
     * voiceStatus must not be null, because getValue is called on it while building the payload.
     */
    public static void logVoiceConnect(
            String voiceServiceIp, int voiceServicePort, long timeMs, VodkaConnectState voiceStatus) {
        VodkaVoiceConnectPayload vodkaVoiceConnectPayload =
                new VodkaVoiceConnectPayload(
                        accountId,
                        VodkaSDK.getInstance().getCurrentChannelId(),
                        region,
                        VodkaSDK.getInstance().getConfig().getAppKey(),
                        0,
                        voiceServiceIp,
                        voiceServicePort,
                        timeMs,
                        voiceStatus.getValue());
        VodkaPayload logEvent =
                new VodkaPayload(EventType.VodkaVoiceConnect, gson.toJson(vodkaVoiceConnectPayload));
        try {
            sendLogEvent(logEvent);
        } catch (Exception e) {
            Logger.error(e, "Failed logEventVoiceConnect");
        }
    }

    public static void logVoiceQuality(
            String voiceServiceIp,
            int voiceServicePort,
            long voiceConnectTimeMs,
            long requestSentTime,
            float audioLevel,
            double micLatency,
            double packetLoss,
            double jitter,
            double outBitrate,
            double inBitrate,
            double audioArg5) {
        // Checking here avoids building the payload when no settings exist. sendLogEvent repeats
        // the check and also applies the enable flag.
        if (eventParams != null && eventParams.getAddressListList() != null) {
            VodkaVoiceQualityPayload vodkaVoiceQualityPayload =
                    new VodkaVoiceQualityPayload(
                            accountId,
                            VodkaSDK.getInstance().getCurrentChannelId(),
                            region,
                            VodkaSDK.getInstance().getConfig().getAppKey(),
                            voiceConnectTimeMs,
                            requestSentTime,
                            audioLevel,
                            voiceServiceIp,
                            voiceServicePort,
                            micLatency,
                            packetLoss,
                            jitter,
                            outBitrate,
                            inBitrate,
                            audioArg5);
            VodkaPayload logEvent =
                    new VodkaPayload(EventType.VodkaVoiceQuality, gson.toJson(vodkaVoiceQualityPayload));
            try {
                sendLogEvent(logEvent);
            } catch (Exception e) {
                Logger.error(e, "Failed logEventVoiceQuality");
            }
        } else {
            Logger.warn("eventParams is null, cannot send log event");
        }
    }

    /**
     * Runs a blocking network call, so it must not be called on a thread that cannot block. The
     * callback is invoked on the calling thread, except for the address-format error. Network,
     * crypto, parse and number errors all end in onError through the outer catch.
     */
    public static void login(String accountId, LoginCallback callback) {
        // Region and account are stored before the request, so later events carry them even when
        // login fails.
        region = VodkaSDK.getInstance().getConfig().getRegion();
        VodkaEventReporter.accountId = accountId;

        try {
            Http.CSMajorLoginReq.Builder loginReq = Http.CSMajorLoginReq.newBuilder();
            loginReq.setAppKey(VodkaSDK.getInstance().getConfig().getAppKey());
            loginReq.setAppSecret(VodkaSDK.getInstance().getConfig().getAppSecret());
            loginReq.setAccountId(accountId);
            loginReq.setRegion(region);

            // The protobuf request is serialized and then encrypted. The response body is
            // decrypted the same way below before parsing.
            byte[] requestBodyBytes = AesCipher.encrypt(loginReq.build().toByteArray());
            RequestBody requestBody = RequestBody.create(requestBodyBytes, MediaType.get("application/octet-stream"));

            Request request = new Request.Builder()
                    .url(VodkaSDK.getInstance().getConfig().getServerUrl())
                    .header("X-GA", "v1 1")
                    .post(requestBody)
                    .build();

            // The timing covers the network call, decryption and parsing, and is reported as
            // loginTimeMs.
            long startTime = System.currentTimeMillis();
            Response response = VodkaHttpClient.execute(request);
            try {

                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        callback.onError(ErrorCode.MAJOR_LOGIN_FAILED.getCode(), "Response body is null");
                    } else {
                        byte[] responseBodyBytes = AesCipher.decrypt(response.body().bytes());
                        Http.CSMajorLoginResp loginResp =
                                Http.CSMajorLoginResp.parseFrom(responseBodyBytes);
                        // "host:7000" splits into "host" and port 7000. "host" alone or "a:b:c"
                        // gives the wrong part count. A non-numeric port makes parseInt throw,
                        // which the outer catch turns into onError.
                        String[] addressParts = loginResp.getVoiceServiceAddress().split(":");
                        if (addressParts.length != 2) {
                            if (callback != null) {
                                // Only this error is posted to the main thread.
                                NetworkExecutor.runOnMainThread(
                                        () ->
                                                callback.onError(
                                                        ErrorCode.INVALID_PARAMETER.getCode(),
                                                        "Invalid server address format. Expected format: <IP>:<Port>"));
                            }
                        } else {
                            callback.onSuccess(
                                addressParts[0], Integer.parseInt(addressParts[1]), loginResp);
                            // These fields are assigned after onSuccess returns, so events logged
                            // from inside onSuccess still see the previous settings and token.
                            eventParams = loginResp.getSdkParams().getEventParams();
                            reportParams = loginResp.getSdkParams().getReportParams();
                            accessToken = loginResp.getToken();
                            long loginTimeMs = System.currentTimeMillis() - startTime;
                            // Only a code of exactly 200 leads sendAuthEvent to flush, so another
                            // 2xx code leaves the event queued.
                            sendAuthEvent(response.code(), accountId, region, loginTimeMs);
                        }
                    }
                } else {
                    callback.onError(ErrorCode.MAJOR_LOGIN_FAILED.getCode(), "Request failed: " + response.code() + " - " + response.message());
                    long loginTimeMs = System.currentTimeMillis() - startTime;
                    // A failed status still records an auth event, but it stays queued because the
                    // code is not 200.
                    sendAuthEvent(response.code(), accountId, region, loginTimeMs);
                }
            } finally {
                // The response is closed on every path out of the block, including exceptions,
                // which releases the connection.
                response.close();
            }
        } catch (Exception e) {
            // Exceptions thrown inside onSuccess are also caught here and reported to the same
            // callback as a login failure.
            Logger.exception(e);
            callback.onError(ErrorCode.MAJOR_LOGIN_FAILED.getCode(), e.getLocalizedMessage());
        }
    }

    public interface LoginCallback {
        void onSuccess(String remoteIp, int remotePort, Http.CSMajorLoginResp loginResp);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * The pending list is copied and cleared before sending, so events that fail are logged and
     * dropped, not queued again. Events added during the loop wait for the next flush.
     */
    private static void flushPendingEvents() {
        if (!pendingEvents.isEmpty()) {
            List<VodkaPayload> eventsToSend = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            for (VodkaPayload pendingEvent : eventsToSend) {
                try {
                    sendLogEvent(pendingEvent);
                } catch (Exception e) {
                    Logger.error(e, "Failed to send cached event:%s", pendingEvent.getEventType());
                }
            }
        }
    }

    /**
     * Crypto and encoding exceptions propagate to the callers, which catch and log them. A network
     * error on one address only moves on to the next address.
     */
    private static void sendLogEvent(VodkaPayload logEvent)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // Events are dropped silently here, not queued. Only sendAuthEvent keeps events for later.
        if (eventParams == null || eventParams.getAddressListList() == null) {
            Logger.warn("eventParams is null, cannot send log event");
            return;
        }

        if (!eventParams.getEnable()) {
            Logger.debug("eventParams is disabled, skip sending log event");
            return;
        }

        MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
        String logEventJson = gson.toJson(logEvent);
        Logger.debug("Sending LogEvent: %s", logEventJson);

        // The payload is encrypted once, and the same bytes are posted to each address tried.
        byte[] encryptedBytes = AesCipher.encryptString(logEventJson);
        Logger.debug("Encrypted LogEvent: %s", encryptedBytes);

        // Marks whether any address has accepted the event, so the loop stops trying further
        // addresses.
        AtomicBoolean success = new AtomicBoolean(false);

        // Addresses are tried in list order, each request waiting for its answer, so the loop
        // stops once an earlier request has succeeded.
        for (String address : eventParams.getAddressListList()) {
            Logger.debug("Sending LogEvent to URL: %s", address);
            // The check comes after the log line, so the address after a success is logged but not
            // posted. With addresses A, B and C, if A throws IOException and B returns 200, then C
            // is logged and the loop breaks.
            if (success.get()) {
                break;
            }

            // "/LogEvent" is appended to each configured base address before the request is built.
            address += "/LogEvent";
            RequestBody body = RequestBody.create(encryptedBytes, jsonMediaType);
            Request eventRequest =
                new Request.Builder()
                    .url(address)
                    .header("X-GA", "v1 1")
                    .header("Authorization", "bearer " + accessToken)
                    .post(body)
                    .build();

            // try-with-resources closes each response. A non-2xx status leaves success false, so
            // the next address is tried just as it is after an IOException.
            try (Response response = VodkaHttpClient.execute(eventRequest)) {
                if (response.isSuccessful() && success.compareAndSet(false, true)) {
                    Logger.info("LogEvent response: %s", response.code());
                }
            } catch (IOException e) {
                Logger.warn("LogEvent request failed: %s", e.getMessage());
            }
        }
    }
}
