/*
 * Reads the JSON "error" field through Gson, and the field defaults to an empty string.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
  @SerializedName("error")
  public String error = "";

  public String getError() {
    return this.error;
  }

  public void setError(String error) {
    this.error = error;
  }

  /**
   * Both null and empty count as no error.
   */
  public boolean hasError() {
    return (!TextUtils.isEmpty(this.error));
  }
}
