// Stand-in for the Twitter SDK's PostTweetResponse (not served by any registry here): the post as created.
package com.twitter.sdk.android.core.models

class PostTweetResponse(val id: String, val text: String)
