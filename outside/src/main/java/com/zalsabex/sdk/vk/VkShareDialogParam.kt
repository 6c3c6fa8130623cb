/*
 * Holds the text, optional link and optional image and video Uris for a VK share, and can be
 * written to and read from a Parcel. createShareTask uploads the item's image, if any, and builds
 * a param from the uploaded Uri. toTask then runs shareToVk in the background, which builds a
 * VkShareRequest, adds the VK ID token and returns what i_2.j gives back. So the usual order is
 * createShareTask, then toTask on its result.
 */
package com.zalsabex.sdk.vk

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.zalsabex.sdk.plugin.impl.vk.share.api.VKPhotoAttachments
import com.zalsabex.sdk.plugin.impl.vk.share.api.VkShareRequest
import com.vk.id.vksdksupport.withVKIDToken
import r6.i_2
import bolts.Task
import upload.ShareImageUploader

data class VkShareDialogParam(
    val text: String,
    val link: String?,
    val imageUri: Uri?,
    val videoUri: Uri?,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Write order must match the read order in CREATOR: text, link, imageUri, videoUri.
        out.writeString(text)
        out.writeString(link)
        out.writeParcelable(imageUri, flags)
        out.writeParcelable(videoUri, flags)
    }

    /**
     * The task's result is the Int? from shareToVk and may be null.
     */
    fun toTask(): Task<Int?> {
        return Task.callInBackground { shareToVk(this) }
    }

    companion object {

        private fun shareToVk(param: VkShareDialogParam): Int? {
            // With no image, attachments is null and only text and link are sent; videoUri is not
            // used here.
            val photoAttachments = param.imageUri?.let { VKPhotoAttachments(arrayOf(it)) }
            val shareRequest = VkShareRequest(
                text = param.text,
                attachments = photoAttachments,
                link = param.link,
            )
            return i_2.j(shareRequest.withVKIDToken())
        }

        fun createShareTask(item: VkShareContent): Task<VkShareDialogParam> {
            // Only an image is uploaded. With no image the list handed to Task.whenAll is empty and
            // imageUri stays null.
            val uploadImageTask = item.image?.let { content ->
                ShareImageUploader.upload(content, "vk_share_image")
            }
            // onSuccess runs only if the upload succeeds; a failed or cancelled upload makes the
            // returned task failed or cancelled, and no param is built.
            return Task.whenAll(listOfNotNull(uploadImageTask)).onSuccess {
                VkShareDialogParam(
                    text = item.message,
                    link = item.link,
                    imageUri = uploadImageTask?.result,
                    videoUri = null,
                )
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<VkShareDialogParam> = object : Parcelable.Creator<VkShareDialogParam> {
            override fun createFromParcel(parcel: Parcel): VkShareDialogParam {
                return VkShareDialogParam(
                    text = parcel.readString()!!,
                    link = parcel.readString(),
                    imageUri = parcel.readParcelable(VkShareDialogParam::class.java.classLoader),
                    videoUri = parcel.readParcelable(VkShareDialogParam::class.java.classLoader),
                )
            }

            override fun newArray(size: Int): Array<VkShareDialogParam?> = arrayOfNulls(size)
        }
    }
}
