// Stand-in for the Twitter SDK's TweetContent (not served by any registry here): the body of a v2 post.
package com.twitter.sdk.android.core.models

import com.google.gson.annotations.SerializedName

class TweetContent(val text: String, @SerializedName("in_reply_to_tweet_id") val inReplyTo: String?)
