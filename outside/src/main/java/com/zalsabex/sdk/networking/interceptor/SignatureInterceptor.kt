/*
 * Computes a signature from the unmodified request through the injected SignatureProvider, then
 * proceeds with a rebuilt request whose builder e call receives "Authorization" and "Signature
 * <value>".
 */
package com.zalsabex.sdk.networking.interceptor

import http.call.Interceptor
import http.call.Response

class SignatureInterceptor(private val signatureProvider: SignatureProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val signature = signatureProvider.createSignature(request)
        val newRequest = request.newBuilder().e("Authorization", "Signature $signature").build()
        return chain.proceed(newRequest)
    }
}
