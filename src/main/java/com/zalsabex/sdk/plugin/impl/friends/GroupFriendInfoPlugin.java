/*
 * Looks up friend info for a list of ids on a background task and delivers one response to the
 * caller through PluginManager, under this plugin's name. The JSON reply is checked with
 * parseResult, and the mapped info is set only on SUCCESS. If the query throws, the continuation
 * delivers an UNKNOWN_ERROR response instead.
 */
package com.zalsabex.sdk.plugin.impl.friends;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.networking.service.FriendGroupService;
import com.zalsabex.sdk.plugin.FriendGroupMapper;
import com.zalsabex.sdk.plugin.PluginManager;
import com.ixtefen.pay.android.ErrorCode2;

import java.util.List;

import org.json.JSONObject;

public class GroupFriendInfoPlugin extends BaseFriendsPlugin<List<String>, j1.b_2.f_2> {

    @Override
    public String getPluginName() {
        return "msdk.group.friend.info";
    }

    @Override
    public Integer getRequestCode() {
        return 2899;
    }

    /**
     * Results come back through deliver, not through an activity result, so this handler claims
     * nothing.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        // NO OP
        return false;
    }

    @Override
    protected void execute(final Activity activity, final List<String> ids) {
        bolts.Task.callInBackground(() -> {
            JSONObject result = FriendGroupService.queryFriendsByIds(ids);
            ErrorCode2 error = parseResult(result);
            j1.b_2.f_2 response = new j1.b_2.f_2();
            response.a = error.getCode();
            // On any error, such as a null reply mapped to NETWORK_RESPONSE_PARSE_FAIL, only the
            // code is set and the info stays unset.
            if (error == ErrorCode2.SUCCESS) {
                response.b = FriendGroupMapper.toFriendInfo(result);
            }
            PluginManager.getInstance().deliver(response, activity, getPluginName());
            return null;
        }).continueWith(task -> {
            // A query that throws still answers the caller, with UNKNOWN_ERROR.
            if (task.isFaulted()) {
                j1.b_2.f_2 failed = new j1.b_2.f_2();
                failed.a = ErrorCode2.UNKNOWN_ERROR.getCode();
                PluginManager.getInstance().deliver(failed, activity, getPluginName());
            }
            return null;
        });
    }
}
