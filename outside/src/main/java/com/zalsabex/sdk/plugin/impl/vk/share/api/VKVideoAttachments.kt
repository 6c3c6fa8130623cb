/*
 * Uploads video Uris and returns one attachment string per video, in input order. For each video,
 * upload calls video.save to get an upload URL and then posts the file there. The upload reply
 * already carries video_id and owner_id, so no separate save call follows. Any failure throws out
 * of upload, so no partial list is returned. The Uris round-trip through a Parcel as a count
 * followed by each Uri.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject
import r6.o_2
import r6.p_2
import r6.v_2
import r6.x_2
import u6.h_2
import java.util.concurrent.TimeUnit

class VKVideoAttachments(private vararg val videoUris: Uri) : VKMediaAttachments() {
    
    private class SavedVideo(val videoId: Long, val ownerId: Long) {
        /**
         * The ids are Long here, so ownerId 5 and videoId 9 give "video5_9".
         */
        val attachment: String = "video$ownerId" + "_$videoId"
    }
    
    private class UploadServer(val uploadUrl: String)
    
    private class UploadServerParser : o_2<UploadServer> {
        override fun a(responseJson: JSONObject): UploadServer {
            try {
                val response = responseJson.getJSONObject("response")
                val uploadUrl = response.getString("upload_url")
                return UploadServer(uploadUrl)
            } catch (ex: JSONException) {
                throw h_2(ex)
            }
        }
    }
    
    private class VideoUploadParser : o_2<SavedVideo> {
        override fun a(responseJson: JSONObject): SavedVideo {
            try {
                // Both keys are read from the top level of the upload reply. A missing key throws
                // JSONException, which is rethrown wrapped in h_2.
                return SavedVideo(responseJson.getLong("video_id"), responseJson.getLong("owner_id"))
            } catch (ex: JSONException) {
                throw h_2(ex)
            }
        }
    }
    
    private fun requestUploadServer(manager: p_2): UploadServer {
        val request = x_2.a_2()
            .v("video.save")
            .z(manager.h().u())
            .e()
        return manager.f(request, UploadServerParser())
    }
    
    private fun uploadVideo(uri: Uri, server: UploadServer, manager: p_2): String {
        val upload = v_2.a_2()
            .k(server.uploadUrl)
            .a("video_file", uri, "video.mp4")
            .j(TimeUnit.MINUTES.toMillis(5L))
            .i(3)
            .b()
        return (manager.e(upload, null, VideoUploadParser()) as SavedVideo).attachment
    }
    
    override fun upload(manager: p_2): List<String> {
        return videoUris.mapTo(ArrayList(videoUris.size)) { uri ->
            uploadVideo(uri, requestUploadServer(manager), manager)
        }
    }
    
    override fun describeContents(): Int = 0
    
    override fun writeToParcel(out: Parcel, flags: Int) {
        val size = videoUris.size
        out.writeInt(size)
        
        repeat(size) { index ->
            out.writeParcelable(videoUris[index], flags)
        }
    }
    
    companion object CREATOR : Parcelable.Creator<VKVideoAttachments> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): VKVideoAttachments {
            val size = source.readInt()
            // The array read from the Parcel is spread into the vararg constructor, keeping the
            // written order.
            return VKVideoAttachments(*(Array(size) { source.readParcelable<Uri>(VKVideoAttachments::class.java.classLoader) } as Array<Uri>))
        }
        
        override fun newArray(size: Int): Array<out VKVideoAttachments?> {
            return arrayOfNulls(size)
        }
    }
}
