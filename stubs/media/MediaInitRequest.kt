// Stand-in for the Twitter SDK's v2 MediaInitRequest (not served by any registry here): the start of a chunked upload.
package media

import com.google.gson.annotations.SerializedName

class MediaInitRequest(
    @SerializedName("media_category") val mediaCategory: String,
    @SerializedName("media_type") val mediaType: String,
    @SerializedName("total_bytes") val totalBytes: Long,
)
