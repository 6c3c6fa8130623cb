/*
 * Reads each response body as JSON and, when its platform field is 4 and Set-Cookie headers are
 * present, overwrites an already stored session token with the joined cookie values.
 */
package network2

import app.storage.RedeemState
import com.zalsabex.sdk.helper.Logger
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

class ResponseCookieInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        try {
            // peekBody copies the body without consuming it, so later readers still see it; a
            // non-JSON body throws, is logged, and the response is returned as is.
            val jobj = JSONObject(response.peekBody(Long.MAX_VALUE).string())
            val platform = jobj.optInt("platform", 0)
            saveCookies(response, platform)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return response
    }

    private fun saveCookies(response: Response, platform: Int) {
        val cookies = response.headers("Set-Cookie")
        if (cookies.isEmpty()) {
            return
        }
        // Several cookies become one string, so "a=1" and "b=2" give "a=1;b=2".
        val headerValue = cookies.joinToString(";")
        if (headerValue.isNotEmpty()) {
            val redeemState = RedeemState()
            when (platform) {
                4 -> {
                    // Only replaces a session token that is already stored
                    val existingToken = redeemState.getSessionToken()
                    if (!existingToken.isNullOrEmpty()) {
                        redeemState.setSessionToken(headerValue)
                    }
                }
            }
        }
    }
}
