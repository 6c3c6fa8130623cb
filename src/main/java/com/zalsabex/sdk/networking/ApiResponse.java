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

    public T data() {
        return data;
    }
}
