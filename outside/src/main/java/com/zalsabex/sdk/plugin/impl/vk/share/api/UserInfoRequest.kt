/*
 * Builds a users.get call for the id taken from i_2.p().value and asks for the photo, the screen
 * name and both names. The manager then runs the call with a parser that turns the reply into a
 * UserProfile.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import H5.i_2
import H5.o_2
import H5.p_2
import H5.x_2
import K5.h_2
import M5.a_2
import app.user.profile.UserProfile
import org.json.JSONException
import org.json.JSONObject

internal class UserInfoRequest : a_2<UserProfile>() {
  override fun c(manager: p_2): UserProfile {
    val request: x_2 = x_2
        .a_2()
        .v("users.get")
        .b("user_ids", i_2.p().value)
        .c(
            "fields",
            "photo_100,screen_name,first_name,last_name"
        )
        .z(manager.h().u())
        .e()
    return manager.f(request, UserInfoParser())
  }

  private class UserInfoParser : o_2<UserProfile> {
    override fun a(responseJson: JSONObject): UserProfile {
      return try {
        // Only the first user in the array is read. A missing or empty array, or any missing
        // field, throws JSONException, which is rethrown as h_2.
        val jsonObject = responseJson.getJSONArray("response").getJSONObject(0)
        val photo = jsonObject.getString("photo_100")
        val firstName = jsonObject.getString("first_name")
        val lastName = jsonObject.getString("last_name")
        val screenName = jsonObject.getString("screen_name")
        UserProfile(photo, firstName, lastName, screenName)
      } catch (e: JSONException) {
        throw h_2(e)
      }
    }
  }
}
