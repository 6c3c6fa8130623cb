/*
 * Retries a request once against a backup host when the first attempt times out or its host cannot
 * be resolved, using the finder to pick the replacement.
 */
package network2

import okhttp3.Interceptor
import okhttp3.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class BackupHostRetryInterceptor(private val finder: BackupHostFinder) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (e: Exception) {
            when (e) {
                is SocketTimeoutException, is UnknownHostException -> {
                    val host = request.url.host
                    // A host with no backup rethrows the original exception unchanged.
                    val backupHost = finder.findBackupHost(host) ?: throw e
                    val backupRequest = request.newBuilder()
                        .url(
                            request.url
                                .newBuilder()
                                .host(backupHost)
                                .build()
                        )
                        .build()
                    // Only the host changes, so path, query, headers and body carry over, and a
                    // failure here propagates with no further retry.
                    return chain.proceed(backupRequest)
                }
                else -> {
                    throw e
                }
            }
        }
    }
}
