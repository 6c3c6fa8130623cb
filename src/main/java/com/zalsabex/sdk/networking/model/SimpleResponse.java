/*
 * Gson fills result from the "result" key, and resultCode returns it unchanged.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reply whose data is one number.
 */
public class SimpleResponse {
    @SerializedName("result")
    public int result;

    public int resultCode() {
        return result;
    }
}
