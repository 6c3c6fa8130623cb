/*
 * Uploads image Uris as wall photos and returns one attachment string per image, in input order.
 * upload asks once for an upload URL. For each image it then posts the file to that URL, parses
 * server, photo and hash from the reply, and passes them to photos.saveWallPhoto to get the id and
 * owner. A failure at any step throws out of upload, so no partial list is returned. The Uris also
 * round-trip through a Parcel as a count followed by each Uri.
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

class VKPhotoAttachments(private val images: Array<Uri>) : VKMediaAttachments() {
    
    private class UploadServer(val uploadUrl: String)
    private class UploadedPhoto(val server: Int, val photo: String, val hash: String)
    private class SavedPhoto(val id: Int, val ownerId: Int) {
        /**
         * For ownerId 12 and id 34 this gives "photo12_34".
         */
        val attachment: String = "photo$ownerId" + "_$id"
    }
    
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
    
    private class PhotoUploadParser : o_2<UploadedPhoto> {
        override fun a(responseJson: JSONObject): UploadedPhoto {
            try {
                var json = responseJson
                // optString returns an empty string when the key is absent, so the fields are read
                // from the top level unless a nested root_response string is present. When it is
                // present, that string is parsed instead.
                val rawResponse = json.optString("root_response")
                if (rawResponse.isNotEmpty()) {
                    json = JSONObject(rawResponse)
                }
                
                val server = json.getInt("server")
                val photo = json.getString("photo")
                val hash = json.getString("hash")
                return UploadedPhoto(server, photo, hash)
            } catch (ex: JSONException) {
                throw h_2(ex)
            }
        }
    }
    
    private class SavePhotoParser : o_2<SavedPhoto> {
        override fun a(responseJson: JSONObject): SavedPhoto {
            try {
                // Only the first saved photo in the response array is used. An empty array throws
                // JSONException, which is rethrown wrapped in h_2.
                return responseJson.getJSONArray("response").getJSONObject(0).run {
                    SavedPhoto(getInt("id"), getInt("owner_id"))
                }
            } catch (ex: JSONException) {
                throw h_2(ex)
            }
        }
    }
    
    private fun requestUploadServer(manager: p_2): UploadServer {
        val request = x_2.a_2()
            .v("photos.getWallUploadServer")
            .z(manager.h().u())
            .e()
        return manager.f(request, UploadServerParser())
    }
    
    private fun uploadPhoto(uri: Uri, server: UploadServer, manager: p_2): String {
        // The file is sent under the field name photo with the file name image.jpg, and 5 minutes
        // is passed as 300000 milliseconds.
        val upload = v_2.a_2()
            .k(server.uploadUrl)
            .a("photo", uri, "image.jpg")
            .j(TimeUnit.MINUTES.toMillis(5L))
            .i(3)
            .b()
        val uploaded = manager.e(upload, null, PhotoUploadParser()) as UploadedPhoto

        // The save request must carry the server, photo and hash from this upload's reply
        // unchanged.
        val save = x_2.a_2()
            .v("photos.saveWallPhoto")
            .b("server", uploaded.server)
            .c("photo", uploaded.photo)
            .c("hash", uploaded.hash)
            .z(manager.h().u())
            .e()
        return (manager.f(save, SavePhotoParser()) as SavedPhoto).attachment
    }
    
    override fun upload(manager: p_2): List<String> {
        val server = requestUploadServer(manager)
        // One upload server is shared by every image. The list is presized to images.size and
        // filled in the same order as images.
        return images.mapTo(ArrayList(images.size)) { uploadPhoto(it, server, manager) }
    }
    
    override fun describeContents(): Int = 0
    
    override fun writeToParcel(out: Parcel, flags: Int) {
        val size = images.size
        // The count is written first so createFromParcel knows how many Uris to read back, and the
        // read order must match this write order.
        out.writeInt(size)
        
        repeat(size) { index ->
            out.writeParcelable(images[index], flags)
        }
    }
    
    companion object CREATOR : Parcelable.Creator<VKPhotoAttachments> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): VKPhotoAttachments {
            val size = source.readInt()
            // Uris are read back with this class's class loader, in the order they were written.
            return VKPhotoAttachments(Array(size) { source.readParcelable<Uri>(VKPhotoAttachments::class.java.classLoader) } as Array<Uri>)
        }
        
        override fun newArray(size: Int): Array<out VKPhotoAttachments?> {
            return arrayOfNulls(size)
        }
    }
}
