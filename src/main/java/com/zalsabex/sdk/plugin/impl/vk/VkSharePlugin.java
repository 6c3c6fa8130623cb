/*
 * Shares text, a link and an optional image to the VK app through an ACTION_SEND intent addressed
 * to its package. start rejects null params and reports APP_NOT_INSTALLED when the app is missing.
 * shareToVk then checks the params type, turns any image into a content Uri, builds the text and
 * launches the intent. SUCCESS is reported as soon as the VK activity starts, and onActivityResult
 * claims no results, so what happens inside VK is not tracked here.
 */
package com.zalsabex.sdk.plugin.impl.vk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.plugin.BasePlugin;
import com.zalsabex.sdk.vk.VkShareContent;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.pay.android.ErrorCode2;

import G2.ShareImageUtils;

public class VkSharePlugin<S, T> extends BasePlugin<S, T> {
    /**
     * Joins text and link with a newline only when both are non-empty. For example, text "a" and
     * link "b" give "a\nb", a link alone gives "b", and neither gives an empty string.
     */
    private String buildShareText(VkShareContent vkShareContent) {
        StringBuilder shareText = new StringBuilder();
        if (!TextUtils.isEmpty(vkShareContent.text)) {
            shareText.append(vkShareContent.text);
        }
        if (!TextUtils.isEmpty(vkShareContent.link)) {
            if (shareText.length() > 0) {
                shareText.append('\n');
            }
            shareText.append(vkShareContent.link);
        }
        return shareText.toString();
    }

    private void shareToVk(Activity activity, Object params) {
        if (!(params instanceof VkShareContent)) {
            finish(activity, ErrorCode2.ERROR_IN_PARAMS);
            return;
        }

        VkShareContent vkShareContent = (VkShareContent) params;
        Uri imageUri = null;
        ShareImageContent shareImage = vkShareContent.image;
        // An image that cannot be turned into a Uri ends the share with ERROR_IN_PARAMS and a
        // message, rather than falling back to text only.
        if (shareImage != null && shareImage.hasImage()) {
            try {
                imageUri = ShareImageUtils.createImageUri(shareImage, "vk_share_image.png");
            } catch (Exception e) {
                Logger.error(e);
                failWithMessage(activity, ErrorCode2.ERROR_IN_PARAMS.getCode(), "generate image uri failed");
                return;
            }
        }

        String shareText = buildShareText(vkShareContent);
        // The share needs an image or non-empty text; with neither there is nothing to send.
        if (imageUri == null && TextUtils.isEmpty(shareText)) {
            finish(activity, ErrorCode2.ERROR_IN_PARAMS);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.vkontakte.android");
        if (imageUri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setClipData(ClipData.newRawUri("vk_share_image", imageUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        if (!TextUtils.isEmpty(shareText)) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        // Checked before launching so that a missing handler reports CANNOT_START_ACTIVITY; the
        // catch below reports the same error if startActivity still fails to find one.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            failWithMessage(activity, ErrorCode2.CANNOT_START_ACTIVITY.getCode(), "activity not found");
            return;
        }
        try {
            if (imageUri != null) {
                // Grants read access to the VK package directly as well as through the intent
                // flag.
                activity.grantUriPermission("com.vkontakte.android", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);
            finish(activity, ErrorCode2.SUCCESS);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            failWithMessage(activity, ErrorCode2.CANNOT_START_ACTIVITY.getCode(), "activity not found");
        }
    }

    @Override
    protected void start(Activity activity, Object params) {
        if (params == null) {
            fail(activity, ErrorCode2.ERROR_IN_PARAMS.getCode());
            return;
        }
        if (AccountUtils.isAppInstalled("com.vkontakte.android", SdkFacade.getAppContext())) {
            shareToVk(activity, params);
        } else {
            finish(activity, ErrorCode2.APP_NOT_INSTALLED);
        }
    }

    @Override
    public String getPluginName() {
        return "vk.share";
    }

    @Override
    public Integer getType() {
        return 0;
    }

    @Override
    public boolean onActivityResult(Activity activity, int i, Intent intent) {
        return false;
    }

    @Override
    public void attach(AppCompatActivity activity) {

    }
}
