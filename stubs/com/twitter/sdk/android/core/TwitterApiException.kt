// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.TwitterApiException (not served by any registry
// here): the failure of an API call, made from its response.
package com.twitter.sdk.android.core

import retrofit2.Response

class TwitterApiException(response: Response<*>) : RuntimeException("HTTP request failed, Status: " + response.code())
