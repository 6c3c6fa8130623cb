/*
 * Adds an Authorization header carrying a signature computed from the outgoing request, replacing
 * any Authorization value already set.
 */
package network2

import okhttp3.Interceptor
import okhttp3.Response

class SignatureInterceptor(private val signatureProvider: SignatureProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The signature covers the request before this header is added.
        val signature = signatureProvider.computeSignature(request)
        val newRequest = request.newBuilder()
            .header("Authorization", "Signature $signature")
            .build()
        return chain.proceed(newRequest)
    }
}
