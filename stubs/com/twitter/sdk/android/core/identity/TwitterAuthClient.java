// Stand-in for Twitter Kit's authorization client (com.twitter.sdk:twitter-core), which no registry serves: a user
// signed in on TwitterCore authorizes at once; with none signed in, authorization fails as it does when the user
// cannot complete it.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            callback.success(new Result<>(session, null));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * Does nothing because authorize has already answered, whereas Twitter Kit's version completes
     * the pending authorization here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
