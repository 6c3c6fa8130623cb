/*
 * Shares images or videos to TikTok: launchPlugin validates the content, turns each media item
 * into a content URI on a background thread and grants read access on it, then builds a
 * ShareRequest on the UI thread and hands it to the SDK's IntentHandler. The outcome arrives later
 * through StayInAppReceiver, which calls onSuccess or onCancel, or through the public onAuthResult
 * and onInvalidParams callbacks. All of them find the launching activity through receiverHolder,
 * the only mutable state. It is replaced on each launch and cleared whenever a result goes out
 * through sendResultWithMessage, after which further callbacks do nothing.
 */
package app.tiktok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import bolts.CancellationToken;
import bolts.Task;

import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokShareResponseActivity;
import com.bytedance.sdk.open.tiktok.base.d_2;
import com.bytedance.sdk.open.tiktok.base.e_2;
import com.bytedance.sdk.open.tiktok.base.h_2;
import com.bytedance.sdk.open.tiktok.base.f_2;
import com.ixtefen.pay.android.ErrorCode2;

import intents.IntentHandler;

import media.MediaUris;

import openapi.IntentHandlerFactory;

import requests.ShareFormat;
import requests.ShareRequest;

import responses.ShareResponse;

import sharetypes.ImageListContent;
import sharetypes.SingleImageContent;
import sharetypes.SingleVideoContent;
import sharetypes.VideoListContent;

import sharing.ImageData;
import sharing.ShareContent;
import sharing.VideoData;

import util.ActivityLifecycleAdapter;
import util.ActivityTasks;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TiktokSharePlugin extends BasePlugin<ShareContent> {
    @Override
    public String getPluginName() {
        // StayInAppReceiver looks the plugin up by this exact name, so changing it breaks result
        // delivery.
        return "tiktok.share";
    }

    /**
     * Validation runs synchronously and yields an already-failed Task. URI creation and
     * permission grants run on the executor.
     */
    public Task<List<String>> prepareShare(ShareContent payData, CancellationToken executor) {
        // Invalid content fails at once with ERROR_IN_PARAMS's message, which doShare then reports
        // under the generic ERROR code.
        if (!payData.isValid()) {
            return Task.forError(new IllegalArgumentException(ErrorCode2.ERROR_IN_PARAMS.getMessage()));
        }

        // getShareUris runs on Bolts' background executor under the given cancellation token, so
        // any exception it throws faults the returned task.
        return Task.callInBackground(() -> getShareUris(payData), executor);
    }

    @Override
    protected void launchPlugin(final Activity activity, final ShareContent payData) {

        // 清空旧的数据
        if (receiverHolder != null) {
            // Drop the receiver from a previous launch so a late broadcast from it cannot complete
            // this share.
            receiverHolder.unregister(activity);
        }
        receiverHolder = null;

        final IntentHandler dispatcher = IntentHandlerFactory.create(activity);
        // A null handler is reported as a parameter error pointing at the secret key that
        // TiktokSdkInitializer reads.
        if (dispatcher == null) {
            sendResultWithMessage(
                    activity,
                    ErrorCode2.ERROR_IN_PARAMS.getCode(),
                    "Tiktok SDK hasn't initialized, have you configured tiktok secret key?");
            return;
        }

        // The continuation runs on UI_THREAD_EXECUTOR, so receiver registration and result delivery
        // happen there.
        prepareShare(payData, ActivityTasks.of(activity).getScope()).continueWith(
                task -> doShare(payData, activity, dispatcher, task),
                Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Continuation of prepareShare. On success it builds the request from a copy of the URI list
     * and registers a fresh StayInAppReceiver before dispatching, so a broadcast that follows
     * dispatch finds the holder already set. A false return from handleEvent is reported as
     * APP_NOT_INSTALLED. A faulted task is reported as ERROR with the exception's message. It
     * returns null only because continueWith needs a value.
     */
    private Object doShare(ShareContent payData, Activity activity, IntentHandler dispatcher, Task<List<String>> mediaPaths) throws Exception {
        if (!mediaPaths.isFaulted()) {
            ShareRequest request = buildShareRequest(payData, new ArrayList<>(mediaPaths.getResult()));

            StayInAppReceiver r = StayInAppReceiver.registerReceiver(activity);
            receiverHolder = new ActivityReceiverHolder(activity, r);

            if (!dispatcher.handleEvent(request)) {
                sendPayResult(activity, ErrorCode2.APP_NOT_INSTALLED);
            }
        } else {
            sendResultWithMessage(activity, ErrorCode2.ERROR.getCode(), mediaPaths.getError().getMessage());
        }

        return null;
    }

    /**
     * Gives the activity of the pending share, or null when no holder exists or its activity has
     * been collected; each result callback below sends nothing in that case.
     */
    private Activity getActivity() {
        if (receiverHolder != null) {
            return ActivityReceiverHolder.getActivityRef(receiverHolder).get();
        }
        return null;
    }

    /**
     * Chooses format and payload from the content class. A single image or single video gets
     * GREEN_SCREEN, while lists keep DEFAULT. Images, single or listed, go into an e_2 built from
     * the paths, and everything else goes into an h_2 whose a field holds them. Example:
     * SingleVideoContent gives GREEN_SCREEN with an h_2; ImageListContent gives DEFAULT with an
     * e_2; an unrecognized type gives DEFAULT with an h_2 around an empty list.
     */
    private ShareRequest buildShareRequest(ShareContent payData, ArrayList<String> mediaPaths) {
        // 默认分享格式
        ShareFormat shareType = ShareFormat.DEFAULT;

        f_2 mediaContent = new f_2();

        d_2 dataContent;

        if (payData instanceof SingleImageContent || payData instanceof SingleVideoContent) {
            shareType = ShareFormat.GREEN_SCREEN;
        }
        if (payData instanceof ImageListContent || payData instanceof SingleImageContent) {
            // 使用 e_2 格式分享图片列表
            e_2 photoObject = new e_2(mediaPaths);
            dataContent = photoObject;
        } else {
            h_2 videoObject = new h_2();
            videoObject.a = mediaPaths;
            dataContent = videoObject;
        }

        mediaContent.a = dataContent;
        ShareRequest request = new ShareRequest();
        request.mediaContent = mediaContent;
        request.callerActivity = TiktokShareResponseActivity.class.getCanonicalName();
        request.shareFormat = shareType;
        return request;
    }

    /**
     * Pairs one registered receiver with the activity it was registered on, holding the activity
     * only weakly so a pending share does not keep it alive.
     */
    private static class ActivityReceiverHolder {
        private final WeakReference<Activity> activityRef;
        private StayInAppReceiver receiver;

        public ActivityReceiverHolder(Activity activity, StayInAppReceiver receiver) {
            activityRef = new WeakReference<>(activity);
            this.receiver = receiver;
            // The callback is registered on the Application, so it sees every activity's
            // destruction and has to filter for the held one.
            activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter(){
                @Override
                public void onActivityDestroyed(@NonNull Activity destroyingActivity) {
                    super.onActivityDestroyed(destroyingActivity);
                    if (destroyingActivity != activityRef.get()) {
                        return;
                    }
                    // Removes itself when the held activity is destroyed, so this callback runs at most once.
                    destroyingActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    unregister(destroyingActivity);
                }
            });
        }

        /**
         * Unregisters from the activity stored at construction, not from the argument, and nulls
         * the receiver so repeat calls do nothing; if that activity was already collected, the
         * receiver is simply dropped.
         */
        public void unregister(Activity activity) {
            if (receiver != null) {
                Activity registeredOn = activityRef.get();
                if (registeredOn != null) {
                    registeredOn.unregisterReceiver(receiver);
                }
                receiver = null;
            }
        }

        static WeakReference<Activity> getActivityRef(ActivityReceiverHolder holder) {
            return holder.activityRef;
        }
    }

    /**
     * Tracks only the latest launch. It is null before any launch and after a result sent through
     * sendResultWithMessage.
     */
    private ActivityReceiverHolder receiverHolder = null;

    /**
     * The error paths in this class report through here, so after the result goes out the receiver
     * is unregistered and the holder forgotten, and later callbacks for the same share are
     * ignored.
     */
    @Override
    protected void sendResultWithMessage(Activity activity, int resultCode, String resultDesc) {
        super.sendResultWithMessage(activity, resultCode, resultDesc);
        if (receiverHolder != null) {
            receiverHolder.unregister(activity);
            receiverHolder = null;
        }
    }

    public void onInvalidParams(Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            sendResultWithMessage(activity, ErrorCode2.ERROR_IN_PARAMS.getCode(), ErrorCode2.ERROR_IN_PARAMS.getMessage());
        }
    }

    /**
     * A failed response is reported as ERROR with the text errorCode:errorMessage; for example,
     * code 4 with message "x" gives "4:x".
     */
    public void onAuthResult(final ShareResponse res) {
        Activity activity = getActivity();
        if (activity != null) {
            if (res.isSuccess()) {
                sendPayResult(activity, ErrorCode2.SUCCESS);
            } else {
                sendResultWithMessage(activity, ErrorCode2.ERROR.getCode(), res.errorCode + ":" + res.errorMessage);
            }
        }
    }

    /**
     * Also reached from StayInAppReceiver for an unexpected broadcast; both cases report the
     * generic ERROR code and message.
     */
    public void onCancel() {
        Activity activity = getActivity();
        if (activity != null) {
            sendResultWithMessage(activity, ErrorCode2.ERROR.getCode(), ErrorCode2.ERROR.getMessage());
        }
    }

    /**
     * Called by StayInAppReceiver when the filtered broadcast arrives; nothing is sent if no
     * activity is available.
     */
    public void onSuccess() {
        Activity activity = getActivity();
        if (activity != null) {
            sendPayResult(activity, ErrorCode2.SUCCESS);
        }
    }

    /**
     * Grants read access on one URI to each of two fixed package names; grants are made per URI,
     * so every item in a list needs its own call.
     */
    private static void grantUriPermissions(Context context, Uri mediaUri) {
        context.grantUriPermission("com.zhiliaoapp.musically", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.trill", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Dispatches on the concrete content type; a type matching none of the four yields an empty
     * list instead of an error.
     */
    private List getShareUris(ShareContent payData) throws Exception {
        if (payData instanceof ImageListContent) {
            return getImageListUris((ImageListContent) payData);
        } else if (payData instanceof SingleImageContent) {
            return getImageUris((SingleImageContent) payData);
        } else if (payData instanceof VideoListContent) {
            return getVideoListUris((VideoListContent) payData);
        } else if (payData instanceof SingleVideoContent) {
            return getVideoUris((SingleVideoContent) payData);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Single items use the plain name tiktok_share, with no index suffix.
     */
    private List<String> getImageUris(SingleImageContent payData) throws Exception {
        Uri mediaUri = MediaUris.getImageUri(payData.getImage(), "tiktok_share");
        grantUriPermissions(PlatformSdk.getAppContext(), mediaUri);
        return Collections.singletonList(mediaUri.toString());
    }

    private List<String> getVideoUris(SingleVideoContent payData) throws IOException {
        final Uri uri = MediaUris.getVideoUri(payData.getVideo(), "tiktok_share");
        grantUriPermissions(PlatformSdk.getAppContext(), uri);

        return Collections.singletonList(uri.toString());
    }

    /**
     * Passes a distinct name for each position, tiktok_share0, tiktok_share1 and so on. An
     * exception on any item aborts the whole list and faults the task.
     */
    private List<String> getImageListUris(ImageListContent payData) throws Exception {
        final List<ImageData> imageDataList = payData.getImages();

        List<String> images = new ArrayList<>(imageDataList.size());
        int index = 0;
        for (ImageData data : imageDataList) {
            Uri uri = MediaUris.getImageUri(data, "tiktok_share" + index);
            grantUriPermissions(PlatformSdk.getAppContext(), uri);
            images.add(uri.toString());
            ++index;
        }

        return images;
    }

    /**
     * Same naming and failure rule as the image list, applied to videos.
     */
    private List<String> getVideoListUris(VideoListContent payData) throws IOException {
        final List<VideoData> videoDataList = payData.getVideos();

        List<String> uriList = new ArrayList<>(videoDataList.size());
        int index = 0;
        for (VideoData videoData : videoDataList) {
            final Uri uri = MediaUris.getVideoUri(videoData, "tiktok_share" + index);
            grantUriPermissions(PlatformSdk.getAppContext(), uri);
            uriList.add(uri.toString());
            ++index;
        }

        return uriList;
    }
}
