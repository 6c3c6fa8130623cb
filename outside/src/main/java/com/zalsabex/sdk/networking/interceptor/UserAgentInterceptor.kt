/*
 * Joins the request's existing User-Agent value and the configured one with a space before
 * proceeding.
 */
package com.zalsabex.sdk.networking.interceptor

import http.call.Interceptor
import http.call.Response

class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalUserAgent = request.header("User-Agent") ?: ""
        // With no existing header, trim drops the leading space; "A/1" plus "B/2" gives "A/1 B/2".
        val newUserAgent = "$originalUserAgent $userAgent".trim()
        val newRequest = request.newBuilder().e("User-Agent", newUserAgent).build()
        return chain.proceed(newRequest)
    }

    companion object
}
