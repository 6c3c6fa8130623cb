/*
 * Reads each response's JSON body and, when its "platform" field is 4, replaces the session stored
 * in RedeemCache with the response's Set-Cookie headers joined by semicolons. Any read or parse
 * failure is logged, and the original response is always returned.
 */
package com.zalsabex.sdk.networking.interceptor

import com.zalsabex.sdk.cache.RedeemCache
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.networking.ResponseReader
import http.call.Interceptor
import http.call.Response
import org.json.JSONObject

class CookieInterceptor : Interceptor {

    private fun saveCookies(response: Response, platform: Int) {
        val cookieList = response.headers("Set-Cookie")
        if (cookieList.isNotEmpty()) {
            // Two headers "a=1" and "b=2" become the single string "a=1;b=2".
            val setCookies = cookieList.joinToString(separator = ";")
            if (setCookies.isNotEmpty()) {
                val redeemCache = RedeemCache()
                if (platform == 4) {
                    val session = redeemCache.getSession()
                    // Only an existing non-empty session is overwritten; with none stored, nothing
                    // is written.
                    if (session == null || session.isEmpty()) return
                    redeemCache.setSession(setCookies)
                }
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        try {
            val responseString = ResponseReader.readBody(response)
            val jsonObject = JSONObject(responseString)
            val platform = jsonObject.optInt("platform", 0)
            saveCookies(response, platform)
        } catch (exception: Exception) {
            Logger.logException(exception)
        }

        return response
    }
}
