/*
 * Turns a request into the signature string that SignatureInterceptor attaches.
 */
package com.zalsabex.sdk.networking.interceptor

import http.call.Request

interface SignatureProvider {
    fun createSignature(request: Request): String
}
