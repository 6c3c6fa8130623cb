/*
 * Appends a fixed agent string to any existing User-Agent header before the request proceeds.
 */
package network2

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val existingValue = request.header("User-Agent") ?: ""
        // With no header, trim drops the leading space and leaves only the agent; with agent "X",
        // "Base" becomes "Base X".
        val updatedValue = "$existingValue $userAgent".trim()
        val updatedRequest = request.newBuilder()
            .header("User-Agent", updatedValue)
            .build()
        return chain.proceed(updatedRequest)
    }

    companion object
}
