/*
 * Performs one encrypted login exchange with the configured server and turns every outcome into a
 * LoginResponseResult. majorLogin builds a protobuf request from the config, the caller's account
 * id and a list of device filters. It encrypts that request with AesCipher, posts it through the
 * shared HttpClients client, then decrypts and parses the reply. The reply's settings go into one
 * net configs object kept for the life of this client, and its voice service address is split into
 * host and port. Every failure path returns a result instead of throwing.
 */
package app.signaling;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import app.voip.util.AesCipher;
import app.voip.util.DeviceInfo;
import app.voip.util.SecretRedactor;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.ArrayList;
import java.util.List;

import protocommon.Common;

import renviro.Http;

import timber.log.Timber;

/**
 * 登录客户端
 * 负责 Major Login（向服务端发送登录请求）
 */
public class LoginClient {
    private final VodkaConfig config;
    /**
     * Created once and reused by every majorLogin call; each parsed reply overwrites it, and this
     * same instance is handed to callers inside LoginResponseData.
     */
    private final VodkaNetConfigs netConfigs;
    private final String sdkVersion;

    public LoginClient(VodkaConfig config, String sdkVersion) {
        this.netConfigs = new VodkaNetConfigs();
        this.config = config;
        this.sdkVersion = sdkVersion;
    }

    private Common.SDK.ParamFilterValue buildFilter(Common.SDK.EParamFilterType type, String value) {
        return Common.SDK.ParamFilterValue.newBuilder()
                .setParamFilterType(type)
                .setValue(value)
                .build();
    }

    /**
     * Builds nine filter entries in a fixed order describing region, OS, CPU, phone and SDK; the
     * values are read fresh from DeviceInfo and the config on each call.
     */
    private List buildFilters() {
        List list = new ArrayList<>();
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_REGION, config.getRegion()));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_SYSTEM_VERSION, DeviceInfo.getOsVersion()));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_CPU_ARC, DeviceInfo.getPrimaryAbi()));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_CPU_CHIP, DeviceInfo.getSocModel()));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_PHONE_COMPANY, DeviceInfo.getManufacturer()));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_PHONE_MODEL, DeviceInfo.getModel()));
        // Spaces in the device description become underscores, so "A B" is sent as "A_B".
        String deviceId = DeviceInfo.getDeviceDescription().replace(' ', '_');
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_DEVICE_ID, deviceId));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_SDK_VERSION, sdkVersion));
        list.add(buildFilter(Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM, DeviceInfo.getOsName()));
        return list;
    }

    /**
     * Gives the exception's simple class name alone when it has no message, otherwise the name
     * followed by the message passed through SecretRedactor.redactAll.
     */
    private static String describeError(Exception error) {
        String localized = error.getLocalizedMessage();
        if (localized == null) {
            return error.getClass().getSimpleName();
        }
        return error.getClass().getSimpleName() + ": " + SecretRedactor.redactAll(localized);
    }

    /**
     * 发送 Major Login 请求
     * @param accountId 账号ID
     */
    public LoginResponseResult majorLogin(String accountId) {
        final String region = config.getRegion();

        // Any exception from building, encrypting, sending, decrypting or parsing lands in the
        // catch below, including a NumberFormatException from a non-numeric port.
        try {
            // 构建 protobuf 请求
            Http.CSMajorLoginReq.Builder builder = Http.CSMajorLoginReq.newBuilder();
            builder.setAppKey(config.getAppKey());
            builder.setAppSecret(config.getAppSecret());
            builder.setServerId(config.getServerId());
            builder.setAccountId(accountId);
            builder.setRegion(region);
            builder.addAllFilterValues(buildFilters());

            Http.CSMajorLoginReq req = builder.build();

            // The app secret is logged only through SecretRedactor.maskValue; the other request
            // fields are logged as they are.
            Timber.d("MajorLogin Request: appKey=%s, appSecret=%s, accountId=%s, region=%s, serverId=%d, filterValueCount=%d",
                    req.getAppKey(), SecretRedactor.maskValue(req.getAppSecret()), req.getAccountId(), req.getRegion(), req.getServerId(), req.getFilterValuesCount());

            // The whole serialized request is encrypted and sent as raw bytes, which is why the
            // body is typed as octet-stream.
            byte[] encryptedData = AesCipher.encrypt(req.toByteArray());

            RequestBody requestBody = RequestBody.create(
                    encryptedData,
                    MediaType.get("application/octet-stream")
            );

            Request request = new Request.Builder()
                    .url(config.getServerUrl())
                    .header("X-GA", "v1 1")
                    .post(requestBody)
                    .build();

            // Timing starts just before the call, so each reported duration covers the round trip
            // plus reading, decrypting and parsing the reply.
            long startMs = System.currentTimeMillis();
            Response response = HttpClients.execute(request);
            // The finally block closes the response on every exit, including the early returns for
            // a missing body or a bad address.
            try {
                // 解析响应
                LoginResponseResult loginResponseResult;
                Timber.d("MajorLogin Response: %s", SecretRedactor.redactAll(response.toString()));
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        long elapseTime = System.currentTimeMillis() - startMs;
                        return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, "Response body is null", null, response.code(), elapseTime);
                    }
                    
                    byte[] bodyData = response.body().bytes();
                    byte[] decryptedData = AesCipher.decrypt(bodyData);
                    Http.CSMajorLoginResp resp = Http.CSMajorLoginResp.parseFrom(decryptedData);

                    Timber.d("MajorLogin Success: token=%s, voiceServiceAddress=%s, serverTimestamp=%d, valueCount=%d",
                            SecretRedactor.maskValue(resp.getToken()), SecretRedactor.redactAll(resp.getVoiceServiceAddress()), resp.getServerTimestamp(), resp.getValuesCount());

                    // The net configs are updated before the address is checked, so a reply with a
                    // malformed address still leaves its settings in the shared object.
                    netConfigs.updateData(resp);

                    // 解析服务器地址（格式：<IP>:<Port>）
                    String[] parts = resp.getVoiceServiceAddress().split(":");
                    if (parts.length != 2) {
                        long elapseTime = System.currentTimeMillis() - startMs;
                        return new LoginResponseResult(ErrorCode.INVALID_PARAMETER, "Invalid server address format. Expected format: <IP>:<Port>", null, response.code(), elapseTime);
                    }

                    String token = resp.getToken();
                    String signalingServiceAddress = parts[0];
                    int signalingServicePort = Integer.parseInt(parts[1]);

                    // 记录日志
                    Timber.i("Vodka init successful, signaling service address: %s, port: %d", SecretRedactor.redactAll(signalingServiceAddress), signalingServicePort);
                    Timber.d("Vodka init net configs: %s", SecretRedactor.redactAll(netConfigs.toString()));

                    long elapseTime = System.currentTimeMillis() - startMs;
                    loginResponseResult = new LoginResponseResult(ErrorCode.SUCCESS, "suc", new LoginResponseData(signalingServiceAddress, signalingServicePort, token, netConfigs), response.code(), elapseTime);
                }else{
                    long elapseTime = System.currentTimeMillis() - startMs;
                    // A non-2xx status becomes INVALID_PARAMETER, with the status code and message
                    // in the text, e.g. "Request failed: 404 - Not Found".
                    loginResponseResult = new LoginResponseResult(ErrorCode.INVALID_PARAMETER, "Request failed: " + response.code() + " - " + response.message(), null, response.code(), elapseTime);
                }
                return loginResponseResult;
            } finally {
                if (response != null) response.close();
            }

        } catch (Exception e) {
            Timber.e("MajorLogin request failed: %s", describeError(e));
            // This shorter constructor carries no HTTP code or elapsed time, and it returns the
            // raw localized message; only the log line uses the redacted form.
            return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getLocalizedMessage()) ;
        }
    }
}
