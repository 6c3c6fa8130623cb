/*
 * Static entry points that Unity calls to start Facebook, VK, TikTok and session shares, game
 * messages and friend invites through SdkFacade. Each method builds the share content from its
 * arguments and passes the game activity and a callback, and the callback sends the plugin's
 * result back to Unity under a fixed message name. Shares that need image bytes read and re-encode
 * a local file through getImageBytes. When that fails it stores the exception in the static
 * lastException and returns null, and the caller reads that field at once to send an exception
 * message instead of sharing.
 */
package com.ixtefen.sdkunity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bolts.Task;

import com.zalsabex.sdk.Message;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.ShareContent2;
import com.zalsabex.sdk.plugin.PluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;
import com.zalsabex.sdk.vk.VkShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

import sharecontent.FacebookLinkContent;
import model.ShareResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class Share
{
    /**
     * Holds the most recent failure from getImageBytes. It is written only there and is never
     * cleared after a success, so it is only meaningful right after getImageBytes has returned
     * null.
     */
    private static Exception lastException;

    /**
     * Sends a Facebook game message to a specific user.
     *
     * @param playerID   The recipient's player ID.
     * @param uid        The Facebook UID of the recipient.
     * @param message    The message to send.
     * @param payLoad    Additional data payload for the message.
     */
    public static void SendGameRequestToFacebookUser(long playerID,String uid,String message, String payLoad){
        // playerID is sent as its decimal string (for example 42 becomes "42"); the other
        // arguments are passed through unchanged.
        SdkFacade.sendFacebookGameMessage(
            SdkUnity.getGameActivity(),
			String.valueOf(playerID),uid,message,payLoad,
            new PluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult res) {
                    // The PluginResult is forwarded to Unity as is, with no success check here, so
                    // Unity receives both success and failure under the same message name.
                    UnityMessage.getInstance().sendToUnity("SendGameRequestToFacebookUserCallback", res);
                }
            });
    }

    /**
     * Shares an image with game information to a session.
     */
    public static void SendGameToSession(int game_type, final String title, final String message, final String link,
                                         final String description, final String source, String image_path, int image_quality){
        SdkUnity.Log("SendGameToSession");
        // The file is decoded and re-encoded as JPEG at image_quality. A null result means reading
        // or decoding failed and lastException has been set.
        byte[] imageBytes = getImageBytes(image_path, Bitmap.CompressFormat.JPEG, image_quality);
        if(imageBytes == null)
        {
            // The early return means no share is attempted; Unity gets only the exception text and
            // never the callback message.
            UnityMessage.getInstance().sendToUnity("SendGameToSessionException", lastException.getMessage());
            return;
        }
        // Integer.parseInt throws NumberFormatException if SdkUnity.appId is not numeric, and
        // nothing in this method catches it.
        final ShareContent2.ShareContentBuilder builder = new ShareContent2.ShareContentBuilder(imageBytes, Integer.parseInt(SdkUnity.appId));
        // Arguments go to the setters in this exact order: title to setImage, message to setUrl,
        // link to setMessage, description to setDescription and source to setTitle. Keep this
        // mapping in mind before reordering parameters.
        builder.setType(game_type).setImage(title).setUrl(message).setMessage(link).setDescription(description).setTitle(source);
        SdkFacade.shareGasText(
            SdkUnity.getGameActivity(),
            builder.build(),
            new PluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult res) {
                    UnityMessage.getInstance().sendToUnity("SendGameToSessionCallback", res);
                }
            });
    }

    /**
     * Send Link to Facebook
     * <p>
     * Shares a link to Facebook, with a hashtag when one is given.
    */
    public static void SendLinkToFacebook(String title, String description, String link, String image,
                                          String hashtag)
    {
        FacebookLinkContent content;
        // A null or empty hashtag picks the four-argument constructor, so an empty string is never
        // passed as a hashtag.
        if(hashtag == null || hashtag.length() == 0) {
            content = new FacebookLinkContent(title, description, link, image);
        }
        else {
            content = new FacebookLinkContent(title, description, link, image, hashtag);
        }
        // This path sends only the link content. No image is read here, unlike ShareToFacebook.
        SdkFacade.shareFacebookFallback(SdkUnity.getGameActivity(), content, new PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult res) {
                UnityMessage.getInstance().sendToUnity("SendLinkToFacebookCallback", res);
            }});
    }

    /**
     * Send Link to Session
     * <p>
     * Shares a link to a session.
    */
     public static void SendLinkToSession(int game_type, String url, String source, String message, String description,
                                         String shareMsg, String title){
        // All strings are passed straight through. This call uses SdkFacade.ShareResultCallback,
        // so Unity receives a ShareResult here rather than a PluginResult.
        SdkFacade.shareGasUrl(SdkUnity.getGameActivity(), game_type, url, source, message, description, shareMsg, title,
            new SdkFacade.ShareResultCallback() {
                @Override
                public void onPluginResult(ShareResult res) {
                    UnityMessage.getInstance().sendToUnity("SendLinkToSessionCallback", res);
                }
            });
    }
    /**
     * Send Media to Session
     * <p>
     * Shares a media file to a session.
     */
    public static void SendMediaToSession(int game_type, String message, String source, String image_path){
        // image_path is handed to the builder unread, so no JPEG re-encoding or exception message
        // happens here. The description is forced to an empty string.
        Message.Builder builder = new Message.Builder(game_type,image_path,Integer.parseInt(SdkUnity.appId));
        builder.setTitle(message).setSource(source).setDescription("");
        SdkFacade.shareGasPhoto(
            SdkUnity.getGameActivity(),
            builder.build(),
            new PluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult res) {
                    UnityMessage.getInstance().sendToUnity("SendMediaToSessionCallback", res);
                }
            });
    }

    /**
     * Invite user to Facebook
     * <p>
     * Invites Facebook friends to the game.
     * @param message The text message sent to friends
     * @param title   The dialog title.
     */
    public static void SendRequestInvitationToFacebook(String message, String title) {
        // message and title go straight to the invite dialog. The result is reported under
        // SendRequestInvitationToFacebookCallback.
        SdkFacade.inviteFacebookFriends(SdkUnity.getGameActivity(), message, title, new PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                UnityMessage.getInstance().sendToUnity("SendRequestInvitationToFacebookCallback", result);
            }
        });
    }

    /**
     * Share to Facebook
     * <p>
     * Share a "Photo Message" to Facebook.
     * 
     * @param message Message to be shared to the user.
     * @param image_path Local address of the image to be shared
     * @param image_quality JPEG compression quality, 0-100.
    */
    public static void ShareToFacebook(String message, String link, String caption, String name, String image_path,
                                       int image_quality, String hashtag){
        SdkUnity.Log(String.format("@Share.ShareToFacebook(%s, %s, %s, %s, %s, %d, %s", message,link,caption,name,image_path,image_quality,hashtag));
        FacebookLinkContent content;
        if(hashtag == null || hashtag.length() == 0) {
            // The same hashtag rule as in SendLinkToFacebook applies, but here message, link,
            // caption and name fill the constructor's four positions.
            content = new FacebookLinkContent(message, link, caption, name);
        }
        else {
            content = new FacebookLinkContent(message, link, caption, name, hashtag);
        }
        // The content object is built before the image is read, so a failed read still costs that
        // construction but stops before any share call.
        byte[] imageBytes = getImageBytes(image_path, Bitmap.CompressFormat.JPEG, image_quality);
        SdkUnity.Log(String.format("@Share.ShareToFacebook() imageBytes: %s", imageBytes == null ? "null" : imageBytes.length));
        if(imageBytes != null) {
            // Bytes are attached only when the read succeeded. A failed read sends
            // ShareToFacebookException with lastException's message and returns without sharing.
            content.imageBytes = imageBytes;
        }
        else {
            UnityMessage.getInstance().sendToUnity("ShareToFacebookException", lastException.getMessage());
            return;
        }
        SdkFacade.shareFacebook(SdkUnity.getGameActivity(), content, new PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult res) {
                UnityMessage.getInstance().sendToUnity("ShareToFacebookCallback", res);
            }});
    }

    /**
     * Builds VK share content from message and link. An image is attached only when image_path is
     * non-null and non-empty, and it is passed as a path, so the VK path does no JPEG re-encoding
     * here.
     */
    public static void ShareToVKontakte(String message, String link, String image_path, int image_quality )
    {
        VkShareContent.Builder builder=new VkShareContent.Builder();

        builder.setMessage(message)
                .setLink(link);
        if(image_path != null && image_path.length() > 0) {
            // The image is described by its path inside a ShareImageContent and is not read into
            // bytes by this class.
            builder.setImageContent(new ShareImageContent.Builder().setImagePath(image_path).build());
        }

        VkShareContent content = builder.build();
        SdkFacade.shareVk(SdkUnity.getGameActivity(), content, new PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                UnityMessage.getInstance().sendToUnity("ShareToVkCallback", result);
            }
        });
    }



    /**
     * Share Video to TikTok
     */
    public static void ShareVideoToTikTok(String videoPath) {
        // The share is started inside Task.call. The callable returns null because the outcome
        // reaches Unity only through the plugin callback.
        Task.call(()->{
            final TiktokVideoShareContent.Builder shareContentBuilder = new TiktokVideoShareContent.Builder();
            shareContentBuilder.setVideoPath(videoPath);
            SdkFacade.shareTiktok(SdkUnity.getGameActivity(), shareContentBuilder.build(), new PluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    // A null result is logged as "null" but is still forwarded to Unity, so the
                    // Unity handler must accept a null payload.
                    if (result != null) {
                        Log.i("Share", "TikTok -> flag " + result.flag);
                        Log.i("Share", "TikTok -> status " + result.status);
                        Log.i("Share", "TikTok -> source " + result.source);
                        Log.i("Share", "TikTok -> message " + result.message);
                    }else{
                        Log.i("Share", "TikTok -> " + "null");
                    }
                    UnityMessage.getInstance().sendToUnity("ShareVideoToTikTokCallback", result);
                }
            });
            return null;
        });

    }

    /**
     * Opens the file, decodes it with BitmapFactory and compresses the bitmap into an in-memory
     * buffer in the given format and quality. Any exception, such as a missing file, is logged,
     * stored in lastException and turned into a null return. An unreadable image makes
     * decodeStream return null, so the compress call throws and ends up on that same path.
     */
    private static byte[] getImageBytes(String path, Bitmap.CompressFormat compressFormat, int quality)
    {
        try {
            FileInputStream fis = new FileInputStream(new File(path));
            Bitmap bm = BitmapFactory.decodeStream(fis);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // For JPEG, quality runs from 0 to 100, where a higher value gives larger, less lossy
            // output.
            bm.compress(compressFormat, quality, baos);
            byte[] byteArray = baos.toByteArray();
            fis.close();
            return byteArray;
        }
        catch (Exception err) {
            SdkUnity.LogError("Exception in GetImageBytes(): " + err.getMessage());

            // The exception is stored before returning null so callers can report its message
            // right after the null check.
            lastException = err;
            return null;
        }
    }

}
