/*
 * Retries a request once against a backup host when the first attempt fails with a socket timeout
 * or unknown host. The backup host comes from HostFinder. Any other exception, or a host with no
 * backup, rethrows the original failure.
 */
package com.zalsabex.sdk.networking.interceptor

import http.call.Interceptor
import http.call.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class HostFallbackInterceptor(private val hostFinder: HostFinder) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (exception: Exception) {
            if (exception is SocketTimeoutException || exception is UnknownHostException) {
                val host = request.url().i()
                val fallbackHost = hostFinder.resolveBackupHost(host) ?: throw exception
                val newUrl = request.url().newBuilder().i(fallbackHost).build()
                val newRequest = request.newBuilder().url(newUrl).build()
                // If this second attempt fails, that failure propagates and no further retry is
                // made.
                return chain.proceed(newRequest)
            } else {
                throw exception
            }
        }
    }
}
