/*
 * Holds one OkHttpClient, shared by the login and event reporting calls. It logs at BASIC level
 * through Timber after AuthRequest.redactAll, marks Authorization headers for redaction and sets a
 * 30-second connect timeout.
 */
package app.signaling;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.voip.util.AuthRequest;

import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * HTTP 客户端配置
 */
public abstract class HttpClients {
    /**
     * 构建 HTTP 客户端
     * 请求日志中隐去 Authorization 头
     */
    private static OkHttpClient buildClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(s -> timber.log.Timber.tag("OkHttp").d(AuthRequest.redactAll(s)));
        loggingInterceptor.redactHeader("Authorization");
        loggingInterceptor.redactHeader("authorization");
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Built once at class initialization, so every caller shares the same connection pool and
     * interceptor.
     */
    private static final OkHttpClient client = buildClient();

    /**
     * 执行 HTTP 请求
     */
    public static Response execute(Request request) throws IOException {
        // Runs the call synchronously on the calling thread and returns an open Response that the
        // caller must close.
        return client.newCall(request).execute();
    }

    /**
     * 获取内部的客户端实例
     */
    public static OkHttpClient getClient() {
        return client;
    }
}
