/*
 * Turns link content, game messages or invitations into an ACTION_SEND intent aimed at the package
 * InstalledAppResolver reports, and starts it for a result with request code 64208. Every failure
 * before the app opens, and the app's answer later, goes through done. Because isStandalone is
 * false, PluginManager starts it inside GGPluginActivity with that same request code.
 */
package com.zalsabex.sdk.plugin.impl.fb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.InstalledAppResolver;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.ShareFileHelper;
import com.zalsabex.sdk.plugin.BasePlugin;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.ErrorCode2;

import java.io.IOException;

import message.GameMessage;
import sharecontent.FacebookLinkContent;

/**
 * Shares, game requests and invitations through the Facebook app, one instance per plugin name. It runs in
 * GGPluginActivity, which hands it the app's answer: RESULT_OK is SUCCESS, anything else USER_CANCELLED.
 */
public class FacebookPlugin extends BasePlugin<Object, PluginResult> {
    /**
     * PluginManager registers one instance per name; all names share the same start logic.
     */
    public static final String[] NAMES = {"facebook.share", "facebook.share.fallback", "facebook.game.message", "facebook.invite"};
    /**
     * Serves both as the startActivityForResult code and as the filter in handleActivityResult;
     * changing one without the other drops the app's answer.
     */
    private static final int REQUEST_CODE = 64208;
    /** A game request's payload (what the bridge hands on as the message's picture), sent with the request. */
    public static final String EXTRA_PAYLOAD = "payload";

    /** An invitation to the player's friends. */
    public static class InviteArgs {
        public String title;
        public String message;
    }

    private final String name;

    public FacebookPlugin(String name) {
        this.name = name;
    }

    @Override
    public String getPluginName() {
        return name;
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    @Override
    public Integer getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    protected void start(Activity activity, Object data) {
        String target = InstalledAppResolver.INSTANCE.findInstalledApp(3);
        // An empty answer means no matching app, so the flow ends before any intent is built.
        if (target.isEmpty()) {
            done(activity, ErrorCode2.APP_NOT_INSTALLED);
            return;
        }
        // Plain text by default; the image branch below switches the type.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(target).setType("text/plain");
        if (data instanceof FacebookLinkContent) {
            FacebookLinkContent c = (FacebookLinkContent) data;
            intent.putExtra(Intent.EXTRA_TEXT, join(c.title, c.description, c.link, c.hashtag));
            if (c.imageBytes != null) {
                Uri uri;
                try {
                    // The bytes are written to a file first so the receiving app can read them
                    // through a content URI.
                    uri = ShareFileHelper.getUri(activity, ShareFileHelper.write(activity, "facebook_share.jpg", c.imageBytes));
                } catch (IOException e) {
                    Logger.exception(e);
                    uri = null;
                }
                if (uri == null) {
                    done(activity, ErrorCode2.ERROR_IN_PARAMS);
                    return;
                }
                intent.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else if (data instanceof GameMessage) {
            GameMessage m = (GameMessage) data;
            intent.putExtra(Intent.EXTRA_TEXT, join(m.title, m.message, m.link)).putExtra(EXTRA_PAYLOAD, m.picture);
        } else if (data instanceof InviteArgs) {
            InviteArgs args = (InviteArgs) data;
            intent.putExtra(Intent.EXTRA_TEXT, join(args.title, args.message));
        } else {
            // Any other argument type, including null, ends with ERROR_IN_PARAMS.
            done(activity, ErrorCode2.ERROR_IN_PARAMS);
            return;
        }
        try {
            // On a successful launch no result is sent yet; it comes later through
            // handleActivityResult.
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            done(activity, ErrorCode2.CANNOT_START_ACTIVITY);
        }
    }

    /** True when the result was this plugin's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        done(activity, resultCode == Activity.RESULT_OK ? ErrorCode2.SUCCESS : ErrorCode2.USER_CANCELLED);
        return true;
    }

    /**
     * Reports, then closes the passed activity; every exit from start except a launched intent
     * ends here.
     */
    private void done(Activity activity, ErrorCode2 code) {
        finish(activity, code);
        activity.finish();
    }

    /**
     * Skips null or empty parts and joins the rest with newlines: "Title", "", "Body" gives
     * "Title\nBody", and all-empty parts give an empty string.
     */
    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) continue;
            if (text.length() > 0) text.append('\n');
            text.append(part);
        }
        return text.toString();
    }
}
