/*
 * Picks the first installed package of two and builds an ACTION_SEND intent from a ShareContent2
 * or a Message. It attaches an image when there is a file path, then opens the share screen
 * without waiting for a result. Each outcome is reported once through BasePlugin.finish; unlike
 * the Facebook plugin, the activity it was given is left open.
 */
package com.zalsabex.sdk.plugin.impl.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.Message;
import com.zalsabex.sdk.ShareContent2;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.ShareFileHelper;
import com.zalsabex.sdk.plugin.BasePlugin;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.ErrorCode2;

import java.io.File;
import java.io.IOException;

/**
 * Shares text, links and photos to the platform's own app (gas, or gas lite), one instance per plugin name.
 * SUCCESS means the app's share screen was opened.
 */
public class MiscPlugin extends BasePlugin<Object, PluginResult> {
    public static final String[] NAMES = {"gas.share.text", "gas.share.url", "gas.share.photo"};
    /**
     * Checked in order, so the first package wins when both are installed.
     */
    private static final String[] PACKAGES = {"com.ixtefen.gas", "com.ixtefen.gaslite"};

    private final String name;

    public MiscPlugin(String name) {
        this.name = name;
    }

    @Override
    public String getPluginName() {
        return name;
    }

    @Override
    protected void start(Activity activity, Object data) {
        String target = null;
        for (String p : PACKAGES) {
            if (AccountUtils.isAppInstalled(p, activity)) {
                target = p;
                break;
            }
        }
        if (target == null) {
            finish(activity, ErrorCode2.APP_NOT_INSTALLED);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(target).setType("text/plain");
        String path = null;
        if (data instanceof ShareContent2) {
            ShareContent2 c = (ShareContent2) data;
            // Text rule: a null message gives the URL alone, an empty URL gives the message alone,
            // and otherwise both go on two lines; message "Hi" with URL "u" gives "Hi\nu".
            intent.putExtra(Intent.EXTRA_SUBJECT, c.getTitle()).putExtra(Intent.EXTRA_TEXT, c.getMessage() == null ? c.getUrl()
                    : TextUtils.isEmpty(c.getUrl()) ? c.getMessage() : c.getMessage() + "\n" + c.getUrl());
            if (c.getData() != null) {
                try {
                    // The image bytes become a file, and only its path goes on to the shared URI
                    // step below.
                    path = ShareFileHelper.write(activity, "gas_share.jpg", c.getData()).getPath();
                } catch (IOException e) {
                    Logger.exception(e);
                    finish(activity, ErrorCode2.ERROR_IN_PARAMS);
                    return;
                }
            }
        } else if (data instanceof Message) {
            Message m = (Message) data;
            intent.putExtra(Intent.EXTRA_SUBJECT, m.getTitle());
            // The message's URL is used as a local file path for the image, not as shared text.
            path = m.getUrl();
        } else {
            finish(activity, ErrorCode2.ERROR_IN_PARAMS);
            return;
        }
        // With no path the intent stays plain text.
        if (!TextUtils.isEmpty(path)) {
            Uri uri = ShareFileHelper.getUri(activity, new File(path));
            if (uri == null) {
                finish(activity, ErrorCode2.ERROR_IN_PARAMS);
                return;
            }
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(intent);
            // Reported as soon as startActivity returns, before the user shares anything.
            finish(activity, ErrorCode2.SUCCESS);
        } catch (ActivityNotFoundException e) {
            finish(activity, ErrorCode2.CANNOT_START_ACTIVITY);
        }
    }
}
