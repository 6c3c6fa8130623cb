// Stand-in for the Twitter SDK's v2 MediaInfo (not served by any registry here): an uploaded media and its state.
package media

import com.google.gson.annotations.SerializedName

class MediaInfo(val id: String, val size: Long?, @SerializedName("processing_info") val processingInfo: ProcessingInfo?) {
    class ProcessingInfo(val state: String)
}
