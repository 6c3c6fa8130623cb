/*
 * Shares images or videos, plain or green-screen, to TikTok through the TikTok Open SDK and
 * reports the share's outcome to the caller. execute copies each media item to a content Uri on a
 * background task and grants read access to the receiving apps. Then, on the UI thread, it builds
 * a Share.Request, registers a TiktokStayReceiver and calls share. The ReceiverHolder field ties
 * that receiver to the launching activity, and the response handlers find the activity through it.
 * sendError unregisters and clears the holder, so results arriving after that, or before any
 * share, are dropped.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.bytedance.sdk.open.tiktok.share.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.ActivityLifecycleAdapter;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenVideoShareContent;
import com.zalsabex.sdk.tiktok.TiktokImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;
import com.bytedance.sdk.open.tiktok.base.ImageObject;
import com.bytedance.sdk.open.tiktok.base.MediaContent;
import com.bytedance.sdk.open.tiktok.base.VideoObject;
import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;
import com.ixtefen.pay.android.ErrorCode2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class TiktokSharePlugin extends TiktokBasePlugin<ShareContent> {

    /**
     * Set when a share is launched, replaced by the next execute and cleared by sendError;
     * callbacks reach the activity only through this field.
     */
    private ReceiverHolder receiverHolder = null;

    @Override
    protected void sendError(Activity a, int c, String msg) {
        super.sendError(a, c, msg);
        if (receiverHolder != null) {
            receiverHolder.unregister(a);
            receiverHolder = null;
        }
    }

    @Override
    public String getPluginName() {
        return "tiktok.share";
    }

    @Override
    protected void execute(final Activity a, final ShareContent shareContent) {

        // A share still pending from an earlier call loses its receiver before the new one starts.
        if (receiverHolder != null) {
            receiverHolder.unregister(a);
        }
        receiverHolder = null;

        final TikTokOpenApi openApi = TikTokOpenApiFactory.create(a);

        // A null API is taken to mean the SDK was never initialized with a secret, as the message
        // states.
        if (openApi == null) {
            sendError(a, ErrorCode2.ERROR_IN_PARAMS.getCode(), "Tiktok SDK hasn't initialized, have you configured tiktok secret key?");
            return;
        }

        // No cancellation token is passed, so media loading cannot be cancelled from here.
        bolts.Task task = loadMedia(shareContent, null);
        // Runs on the UI thread; receiver registration and the share call happen only after every
        // media Uri is ready.
        task.continueWith(finished -> {
            if (!finished.isFaulted()) {


                // The task result is the list of Uri strings from loadMedia, copied into an
                // ArrayList for the request.
                Share.Request req = buildRequest(shareContent, new ArrayList((Collection) finished.getResult()));

                // Registered before share is called, so the holder already exists when a callback
                // looks up the activity.
                TiktokStayReceiver receiver = TiktokStayReceiver.register(a);
                receiverHolder = new ReceiverHolder(a, receiver);

                boolean success = openApi.share(req);
                if (!success) {
                    sendErrorCode(a, ErrorCode2.APP_NOT_INSTALLED);
                }
            } else {
                // Covers invalid content and I/O failures while copying media; the exception
                // message becomes the error text.
                sendError(a, ErrorCode2.ERROR.getCode(), finished.getError().getMessage());
            }
            return null;
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Reports ERROR_IN_PARAMS for any response intent, whatever it contains, but only while a
     * share is pending.
     */
    public void handleResponseIntent(Intent intent) {
        Activity a = currentActivity();
        if (a != null) {
            sendError(a, ErrorCode2.ERROR_IN_PARAMS.getCode(), ErrorCode2.ERROR_IN_PARAMS.getMessage());
        }
    }

    /**
     * Maps the SDK response to SUCCESS, or to ERROR with text joining errorCode and errorMsg: code
     * 5 and message "x" give "5:x".
     */
    public void handleAuthResponse(BaseResp response) {
        Activity a = currentActivity();
        if (a != null) {
            if (response.isSuccess()) {
                sendErrorCode(a, ErrorCode2.SUCCESS);
            } else {
                sendError(a, ErrorCode2.ERROR.getCode(), response.errorCode + ":" + response.errorMsg);
            }
        }
    }

    /**
     * TiktokStayReceiver calls this when its broadcast is not the expected stay action.
     */
    public void onShareError() {
        Activity a = currentActivity();
        if (a != null) {
            sendError(a, ErrorCode2.ERROR.getCode(), ErrorCode2.ERROR.getMessage());
        }
    }

    /**
     * TiktokStayReceiver calls this on the expected stay action; SUCCESS is sent only while a
     * share is pending.
     */
    public void onShareSuccess() {
        Activity a = currentActivity();
        if (a != null) {
            sendErrorCode(a, ErrorCode2.SUCCESS);
        }
    }

    /**
     * Returns null when no share is pending or the activity has already been garbage collected,
     * which turns every callback into a no-op.
     */
    private Activity currentActivity() {
        return receiverHolder != null ? (Activity) ReceiverHolder.getActivityRef(receiverHolder).get() : null;
    }

    /**
     * Green-screen content switches the format, and image types get an ImageObject. Every other
     * type, including content that loadMedia left unmatched, gets a VideoObject.
     */
    private Share.Request buildRequest(ShareContent shareContent, ArrayList<String> uris) {

        Share.Format mediaType = Share.Format.DEFAULT;

        MediaContent media = new MediaContent();

        if (shareContent instanceof TiktokGreenScreenImageShareContent || shareContent instanceof TiktokGreenScreenVideoShareContent) {
            mediaType = Share.Format.GREEN_SCREEN;
        }

        if (shareContent instanceof TiktokImageShareContent || shareContent instanceof TiktokGreenScreenImageShareContent) {
            media.mMediaObject = new ImageObject(uris);
        } else {
            VideoObject video = new VideoObject();
            video.mVideoPaths = uris;
            media.mMediaObject = video;
        }


        Share.Request request = new Share.Request();
        request.mMediaContent = media;
        // Names TiktokShareResponseActivity as the local entry the SDK returns its response to.
        request.callerLocalEntry = TiktokShareResponseActivity.class.getCanonicalName();
        request.shareFormat = mediaType;
        return request;
    }

    /**
     * Validation runs on the caller's thread and fails the task at once. Copying runs in the
     * background and returns one Uri string per item, or an empty list for an unrecognised content
     * type.
     */
    public bolts.Task loadMedia(final ShareContent shareContent, bolts.CancellationToken runner) {

        if (!shareContent.isValid()) {
            return bolts.Task.forError(new IllegalArgumentException(ErrorCode2.ERROR_IN_PARAMS.getMessage()));
        }

        return bolts.Task.callInBackground(new Callable<List>() {

            @Override
            public List call() throws java.io.IOException {
                if (shareContent instanceof TiktokImageShareContent) {
                    TiktokImageShareContent imageShareContent = (TiktokImageShareContent) shareContent;
                    return buildImageUris(imageShareContent);
                } else if (shareContent instanceof TiktokGreenScreenImageShareContent) {
                    TiktokGreenScreenImageShareContent greenScreenContent = (TiktokGreenScreenImageShareContent) shareContent;
                    return buildGreenScreenImageUris(greenScreenContent);
                } else if (shareContent instanceof TiktokVideoShareContent) {
                    TiktokVideoShareContent videoShareContent = (TiktokVideoShareContent) shareContent;
                    return buildVideoUris(videoShareContent);
                } else if (shareContent instanceof TiktokGreenScreenVideoShareContent) {
                    TiktokGreenScreenVideoShareContent greenScreenVideoShareContent = (TiktokGreenScreenVideoShareContent) shareContent;
                    return buildGreenScreenVideoUris(greenScreenVideoShareContent);
                } else {
                    return Collections.EMPTY_LIST;
                }
            }

        }, runner);
    }

    /**
     * Green-screen content yields one background Uri under the fixed name "tiktok_share", with no
     * index.
     */
    private List buildGreenScreenImageUris(TiktokGreenScreenImageShareContent greenScreenContent) throws IOException {
        Uri backgroundUri = G2.ShareImageUtils.createImageUri(greenScreenContent.j(), "tiktok_share");
        Context context = SdkFacade.getAppContext();
        grantUriPermissions(context, backgroundUri);
        return Collections.singletonList(backgroundUri.toString());
    }

    private List buildGreenScreenVideoUris(TiktokGreenScreenVideoShareContent greenScreenVideoShareContent) throws IOException {
        Uri backgroundUri = G2.ShareImageUtils.createVideoUri(greenScreenVideoShareContent.j(), "tiktok_share");
        Context context = SdkFacade.getAppContext();
        grantUriPermissions(context, backgroundUri);
        return Collections.singletonList(backgroundUri.toString());
    }

    /**
     * Each image gets its index appended to the name, so three images use "tiktok_share0",
     * "tiktok_share1" and "tiktok_share2". Output order matches input order, and an empty list
     * gives no Uris.
     */
    private List buildImageUris(TiktokImageShareContent shareContent) throws IOException {
        List<ShareImageContent> listImage = shareContent.j();
        List<String> uris = new ArrayList<>(listImage.size());
        int i = 0;
        for (ShareImageContent imageContent : listImage) {
            Uri uri = G2.ShareImageUtils.createImageUri(imageContent, "tiktok_share" + i);
            Context context = SdkFacade.getAppContext();
            grantUriPermissions(context, uri);
            uris.add(uri.toString());
            i++;
        }
        return uris;
    }

    /**
     * Mirrors buildImageUris for videos with the same indexed names; any IOException aborts the
     * whole list and faults the task.
     */
    private List buildVideoUris(TiktokVideoShareContent videoShareContent) throws IOException {
        List<ShareVideoContent> shareVideoContents = videoShareContent.j();
        List<String> uris = new ArrayList<>(shareVideoContents.size());
        int i = 0;
        for (ShareVideoContent videoContent : shareVideoContents) {
            Uri uri = G2.ShareImageUtils.createVideoUri(videoContent, "tiktok_share" + i);
            Context context = SdkFacade.getAppContext();
            grantUriPermissions(context, uri);
            uris.add(uri.toString());
            i++;
        }
        return uris;
    }

    /**
     * Grants read access on the Uri to each of the two receiving app packages, because other apps
     * cannot read a content Uri without such a grant.
     */
    private static void grantUriPermissions(Context context, Uri uri) {
        context.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.trill", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Pairs a registered TiktokStayReceiver with a weak reference to the activity it was
     * registered on, so holding the pair does not keep the activity alive.
     */
    private static class ReceiverHolder {

        private TiktokStayReceiver receiver;
        private final WeakReference activityRef;

        /**
         * The receiver is unregistered when the activity held here is destroyed. The callback
         * removes itself after that event.
         */
        public ReceiverHolder(Activity activity, TiktokStayReceiver receiver) {
            this.activityRef = new WeakReference(activity);
            this.receiver = receiver;

            activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                @Override
                public void onActivityDestroyed(Activity a) {
                    super.onActivityDestroyed(a);
                    // Destroy events for other activities are ignored; only the activity held here
                    // triggers cleanup.
                    if (a != activityRef.get()) {
                        return;
                    }
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    ReceiverHolder.this.unregister(a);
                }
            });
        }

        /**
         * Unregisters from the stored activity, not from the argument; if that activity is gone,
         * it only clears the field. Once receiver is null, repeat calls do nothing.
         */
        public void unregister(Activity activity) {
            if (receiver != null) {
                Activity registeredOn = (Activity) activityRef.get();
                if (registeredOn != null) {
                    registeredOn.unregisterReceiver(receiver);
                }
                receiver = null;
            }
        }

        /**
         * Static accessor that currentActivity uses to read the weak reference.
         */
        static WeakReference getActivityRef(ReceiverHolder holder) {
            return holder.activityRef;
        }
    }
}
