/*
 * Describes a users.get call for one profile and maps the reply into UserInfo. onExecute builds
 * the request and hands it, together with UserInfoParser, to manager.f, which returns the parsed
 * value.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import org.json.JSONException
import org.json.JSONObject
import r6.i_2
import r6.o_2
import r6.p_2
import r6.x_2
import u1.UserInfo
import u6.h_2
import task.a_2

class GetUserInfoRequest : a_2<UserInfo>() {
    
    private class UserInfoParser : o_2<UserInfo> {
        override fun a(responseJson: JSONObject): UserInfo {
            try {
                // Only the first element of the response array is read. An empty array or any
                // missing field throws JSONException, which is rethrown wrapped in h_2.
                return responseJson.getJSONArray("response").getJSONObject(0).run {
                    val photo = getString("photo_100")
                    val firstName = getString("first_name")
                    val lastName = getString("last_name")
                    val screenName = getString("screen_name")
                    UserInfo(photo, firstName, lastName, screenName)
                }
            } catch (ex: JSONException) {
                throw h_2(ex)
            }
        }
    }
    
    override fun onExecute(manager: p_2): UserInfo {
        val request = x_2.a_2()
            .v("users.get")
            .b("user_ids", i_2.o().value)
            .c("fields", "photo_100,screen_name,first_name,last_name")
            .z(manager.h().u())
            .e()
        return manager.f(request, UserInfoParser())
    }
}
