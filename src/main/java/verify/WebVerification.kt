/*
 * Verification rules plus a switch flag and a web URL.
 */
package verify

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class WebVerification : VerificationRules() {
    @SerializedName("google_switch")
    var isGoogleSwitch: Boolean = false
        private set

    /**
     * When Gson honours Expose annotations, web_url is not read on deserialization and webUrl
     * keeps its default.
     */
    @Expose(deserialize = false)
    @SerializedName("web_url")
    var webUrl: String = ""
        private set
}
