/*
 * Turns a failed CommonResponse into the exception built by ResponseErrorMapper and a successful
 * one into the fixed string "Success".
 */
package accountsecurity

import com.zalsabex.sdk.networking.model.CommonResponse
import errors.AuthException

internal object ResponseHelper {
    @Throws(AuthException::class)
    fun checkResponse(response: CommonResponse): String {
        return response.requireSuccess()
    }

    @Throws(AuthException::class)
    private fun CommonResponse.requireSuccess(): String {
        if (!isSuccess) {
            throw ResponseErrorMapper.fromResponse(this)
        } else {
            return "Success"
        }
    }
}
