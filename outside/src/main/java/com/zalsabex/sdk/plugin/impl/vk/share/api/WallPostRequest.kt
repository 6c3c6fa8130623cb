/*
 * Builds a wall.post call from the message, two 0/1 flags, an optional owner id and a comma-joined
 * attachment list. The manager then runs it, and the post_id of the new post is parsed from the
 * response object.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import H5.o_2
import H5.p_2
import H5.x_2
import K5.h_2
import M5.a_2
import org.json.JSONException
import org.json.JSONObject

internal class WallPostRequest(
    private val message: String,
    private val attachments: VKMediaAttachments? = null,
    private val attachment: String? = null,
    private val ownerId: Int = 0,
    private val friendsOnly: Boolean = false,
    private val fromGroup: Boolean = false
) : a_2<Int?>() {

  override fun c(manager: p_2): Int? {
    val builder: x_2.a_2 = x_2
        .a_2()
        .v("wall.post")
        .c("message", message)
        .b("friends_only", if (friendsOnly) 1 else 0)
        .b("from_group", if (fromGroup) 1 else 0)
        .z(manager.h().u())

    // With the default ownerId of 0, owner_id is left out of the request.
    if (ownerId != 0) {
      builder.b("owner_id", ownerId)
    }

    // Uploaded media ids come first and the extra attachment string goes last. For example,
    // uploads a and b plus c give "a,b,c". With neither, an empty string is still sent.
    var attachments1 = attachments?.upload(manager) ?: emptyList()
    if (attachment != null) {
      attachments1 = attachments1.toMutableList()
          .apply { add(attachment) }
    }
    builder.c("attachments", attachments1.joinToString(","))

    return manager.f(builder.e(), WallPostIdParser())
  }

  private class WallPostIdParser : o_2<Int?> {
    override fun a(responseJson: JSONObject): Int {
      return try {
        val jsonObjectResponse = responseJson.getJSONObject("response")
        jsonObjectResponse.getInt("post_id")
      } catch (e: JSONException) {
        throw h_2(e)
      }
    }
  }
}
