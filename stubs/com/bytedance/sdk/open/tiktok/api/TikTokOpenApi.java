// Stand-in for the TikTok OpenSDK's API object (com.bytedance.sdk.open.tiktok.api.TikTokOpenApi), which no registry
// serves: a share goes to the installed TikTok app, which answers the caller's entry activity with the result extras.
package com.bytedance.sdk.open.tiktok.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;
import com.bytedance.sdk.open.tiktok.base.ImageObject;
import com.bytedance.sdk.open.tiktok.base.VideoObject;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.bytedance.sdk.open.tiktok.share.Share;

import java.util.ArrayList;

public class TikTokOpenApi {
    public static final String ACTION_SHARE = "tiktok.share";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";
    private static final String[] PACKAGES = {"com.ss.android.ugc.trill", "com.zhiliaoapp.musically"};

    private final Activity activity;
    private final TikTokOpenConfig config;

    public TikTokOpenApi(Activity activity, TikTokOpenConfig config) {
        this.activity = activity;
        this.config = config;
    }

    /** False when no TikTok app is installed or it cannot be started. */
    public boolean share(Share.Request request) {
        String target = null;
        for (String p : PACKAGES) {
            try {
                activity.getPackageManager().getPackageInfo(p, 0);
                target = p;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (target == null) return false;
        ArrayList<String> paths = request.mMediaContent.mMediaObject instanceof ImageObject
                ? ((ImageObject) request.mMediaContent.mMediaObject).mImagePaths
                : ((VideoObject) request.mMediaContent.mMediaObject).mVideoPaths;
        Intent intent = new Intent(ACTION_SHARE).setPackage(target)
                .putExtra("client_key", config.clientKey)
                .putExtra("caller_package", activity.getPackageName())
                .putExtra("caller_local_entry", request.callerLocalEntry)
                .putExtra("share_format", request.shareFormat.name())
                .putStringArrayListExtra("media_paths", paths);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Reads the result the TikTok app sent back; an intent without one goes to onErrorIntent. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        resp.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        handler.onResp(resp);
        return true;
    }
}
