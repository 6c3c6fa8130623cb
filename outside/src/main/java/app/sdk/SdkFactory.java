/*
 * Builds a TiktokApiClientImpl over HttpApi and TcpApi from a static SdkConfig; createWidget
 * returns null until setConfig has succeeded once.
 */
package app.sdk;

import android.app.Activity;
import android.text.TextUtils;

import api.TiktokApiClient;
import client.TiktokApiClientImpl;
import http.HttpApi;
import tcp.TcpApi;

public abstract class SdkFactory {

    private static SdkConfig config;

    public static TiktokApiClient createWidget(Activity topActivity) {
        if (config == null) {
            return null;
        }
        // Both transports get the same Activity and the stored clientKey.
        HttpApi httpApi = new HttpApi(topActivity, config.clientKey);
        TcpApi tcpApi = new TcpApi(topActivity, config.clientKey);
        return new TiktokApiClientImpl(topActivity, tcpApi, httpApi);
    }

    public static boolean setConfig(SdkConfig config) {
        // Rejected input returns false and keeps any earlier config.
        if (config == null || TextUtils.isEmpty(config.clientKey)) {
            return false;
        }
        SdkFactory.config = config;
        return true;
    }

}
