package com.zalsabex.sdk.networking;

import com.google.gson.annotations.SerializedName;

/**
 * A server reply of the form {"error": ..., "result": ..., "data": {...}}.
 */
public class ApiResponse<T> {
    @SerializedName("error")
    public String error = "";

    @SerializedName("result")
    public int resultCode;

    @SerializedName("data")
    public T data;

    /** The id verification server's reply code (0 is success), message and extra detail. */
    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message = "";

    @SerializedName("extra")
    public String extra = "";
    public T data() {
        return data;
    }
}
