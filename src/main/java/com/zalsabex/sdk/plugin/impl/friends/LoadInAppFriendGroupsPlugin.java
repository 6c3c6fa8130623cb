/*
 * Same flow as the basic group loader, but it calls getFriendGroups for the in-app list and uses
 * its own plugin name and request code. The response object is created on the calling thread
 * before the background task and is filled inside it. A thrown fetch instead delivers a separate
 * response with the code AsyncHelper takes from the faulted task.
 */
package com.zalsabex.sdk.plugin.impl.friends;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.AsyncHelper;
import com.zalsabex.sdk.networking.model.GetFriendGroupsResponse;
import com.zalsabex.sdk.networking.service.FriendGroupService;
import com.zalsabex.sdk.plugin.FriendGroupMapper;
import com.zalsabex.sdk.plugin.PluginManager;
import com.ixtefen.pay.android.ErrorCode2;

import java.util.concurrent.Callable;

public class LoadInAppFriendGroupsPlugin extends BaseFriendsPlugin<Void, j1.b_2.b_3> {

    @Override
    public String getPluginName() {
        return "msdk.load.inapp.friendgroups.list";
    }

    @Override
    public Integer getRequestCode() {
        return 2898;
    }

    /**
     * Nothing is returned through activity results here.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        // NO OP
        return false;
    }

    @Override
    protected void execute(final Activity activity, Void g) {
        // The background callable captures this object, so it must be final; only that callable
        // writes to it.
        final j1.b_2.b_3 response = new j1.b_2.b_3();

        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws errors.AuthException {
                GetFriendGroupsResponse r = FriendGroupService.getFriendGroups();
                // If the reply code maps to no error, the result counts as SUCCESS, and only then
                // are groups mapped onto the response.
                ErrorCode2 error = AccountUtils.getErrorFromResponse(r.getCode());
                if (error == null) {
                    error = ErrorCode2.SUCCESS;
                }
                response.a = error.getCode();
                if (error == ErrorCode2.SUCCESS) {
                    response.a = ErrorCode2.SUCCESS.getCode();
                    response.b = FriendGroupMapper.toGroups(r.getGroups());
                }
                PluginManager.getInstance().deliver(response, activity, getPluginName());
                return null;
            }
        }).continueWith(task -> {
            // A query that throws still answers the caller, with the exception's error code.
            if (task.isFaulted()) {
                j1.b_2.b_3 failed = new j1.b_2.b_3();
                failed.a = AsyncHelper.toResult(task).getError().getCode();
                PluginManager.getInstance().deliver(failed, activity, getPluginName());
            }
            return null;
        });
    }
}
