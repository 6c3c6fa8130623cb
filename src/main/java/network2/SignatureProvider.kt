/*
 * Computes the signature string that SignatureInterceptor puts in Authorization headers.
 */
package network2

import okhttp3.Request

interface SignatureProvider {
    fun computeSignature(request: Request): String
}
