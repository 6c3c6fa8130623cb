/*
 * Gson reads a reply's "error" text and "result" code into this model. The code counts as success
 * only when it equals SUCCESS, and it starts as ERROR.
 */
package com.zalsabex.sdk.networking.model

import com.ixtefen.pay.android.ErrorCode2
import com.google.gson.annotations.SerializedName

open class CommonResponse {

    @SerializedName("error")
    var error: String = ""
        private set

    @SerializedName("result")
    val code: Int = ErrorCode2.ERROR.code

    val isSuccess get() = code == ErrorCode2.SUCCESS.code

    fun getCode2() = code
}
