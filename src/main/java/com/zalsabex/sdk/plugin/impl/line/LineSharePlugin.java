/*
 * Shares text, an image or a video by sending an ACTION_SEND intent aimed at a single app package,
 * then reports one code back with sendCode. A null request gets ERROR_IN_PARAMS, and so does a
 * media file with no shareable Uri, before anything is launched. SUCCESS is sent once the intent
 * starts, and APP_NOT_INSTALLED if no activity can handle it.
 */
package com.zalsabex.sdk.plugin.impl.line;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.ShareFileHelper;
import com.zalsabex.sdk.plugin.BasePlugin;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.ErrorCode2;

import java.io.File;

public class LineSharePlugin extends BasePlugin<m1.a_2, PluginResult> {

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    public String getPluginName() {
        return "line.share";
    }

    /**
     * There is no request code because the share result is reported right after launch, not
     * through onActivityResult.
     */
    @Override
    public Integer getRequestCode() {
        return null;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        return false;
    }

    @Override
    protected void execute(Activity a, m1.a_2 ver) {
        if (ver == null) {
            sendCode(a, ErrorCode2.ERROR_IN_PARAMS.getCode());
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage("jp.naver.line.android");

        File file;
        Uri uri;
        // Branches on the content kind in ver.a; each branch sets the MIME type and the payload
        // extra.
        switch (ver.a) {
            case TEXT_LINK:
                // Text share
                intent.setType("text/plain");
                // Joins ver.b and ver.c with a newline and skips empty parts: b "Hi" with c "url"
                // gives "Hi\nurl", while c alone gives "\nurl".
                String text = "";
                if (!TextUtils.isEmpty(ver.b)) {
                    text += ver.b;
                }
                if (!TextUtils.isEmpty(ver.c)) {
                    text += "\n" + ver.c;
                }
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            case IMAGE:
                intent.setType("image/*");
                file = new File(ver.d);
                // ShareFileHelper turns the file into a Uri; a null Uri ends the share with
                // ERROR_IN_PARAMS before any launch.
                uri = ShareFileHelper.getUri(a, file);
                if (uri == null) {
                    sendCode(a, ErrorCode2.ERROR_IN_PARAMS.getCode());
                    return;
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                break;
            case VIDEO:
                intent.setType("video/*");
                file = new File(ver.e);
                uri = ShareFileHelper.getUri(a, file);
                if (uri == null) {
                    sendCode(a, ErrorCode2.ERROR_IN_PARAMS.getCode());
                    return;
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                break;
        }

        try {
            a.startActivity(intent);
            sendCode(a, ErrorCode2.SUCCESS.getCode());
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
            Logger.log("line not installed");
            sendCode(a, ErrorCode2.APP_NOT_INSTALLED.getCode());
        }
    }
}
