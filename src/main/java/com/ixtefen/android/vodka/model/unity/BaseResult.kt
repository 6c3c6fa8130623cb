/*
 * Holds an integer result code, defaulting to SUCCESS (0), plus a text message shared by
 * subclasses.
 */
package com.ixtefen.android.vodka.model.unity

import com.ixtefen.android.vodka.model.ErrorCode

open class BaseResult(
    var resultCode: Int = SUCCESS,
    var message: String = "",
) {
    companion object {
        const val SUCCESS = 0
        const val ERROR = -1
    }

    fun setErrorCode(code: ErrorCode) {
        this.resultCode = code.code
        // Message becomes the code's name in lowercase.
        this.message = code.name.lowercase()
    }
}
