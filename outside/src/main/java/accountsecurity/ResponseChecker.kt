package accountsecurity

import com.zalsabex.sdk.networking.model.CommonResponse

/**
 * Utility object for checking API responses.
 */
object ResponseChecker {
    /**
     * Checks the API response.
     *
     * @param response API response
     * @throws errors.AuthException When the response is not successful
     * @return "Success"
     */
    fun getResultMessage(response : CommonResponse): String {
        // Returns the fixed string "Success" or throws. A caller never gets a failure message as a
        // return value.
        return validateResponse(response)
    }

    /**
     * Throws the mapped error when the response is not successful.
     *
     * @param response API response
     * @throws errors.AuthException When the response is not successful
     * @return "Success" if validation succeeds
     */
    private fun validateResponse(response : CommonResponse): String {
        // Failures are thrown as the error ErrorMapper builds from the response.
        if (!response.isSuccessResponse()) {
            val result = ErrorMapper.mapError(response)
            throw result
        }
        return "Success"
    }

}
