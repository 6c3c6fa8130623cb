package app.signaling;

import H7.B_2;
import H7.D_2;
import H7.z_2;

import app.voip.util.SecretRedactor;

import V7.a_2;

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
    private static z_2 buildClient() {
        a_2 loggingInterceptor = new a_2(s -> z8.a_2.f("OkHttp").a(SecretRedactor.redactAll(s)));
        // Both casings are registered so the header is hidden however it is spelled.
        loggingInterceptor.d("Authorization");
        loggingInterceptor.d("authorization");
        loggingInterceptor.e(a_2.a_3.BASIC);
        return new z_2.a_2()
                .a(loggingInterceptor)
                .e(30L, TimeUnit.SECONDS)
                .c();
    }

    /**
     * One shared client is built when the class loads and used for every request.
     */
    private static final z_2 client = buildClient();

    /**
     * 执行 HTTP 请求
     */
    public static D_2 execute(B_2 request) throws IOException {
        // Blocks the calling thread. The caller must close the returned response.
        return client.a(request).j();
    }

    /**
     * 获取内部的客户端实例
     */
    public static z_2 getClient() {
        return client;
    }
}
