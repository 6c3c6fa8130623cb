package verify

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class WebVerification : VerificationRules() {
    @SerializedName("google_switch")
    var googleSwitch: Boolean = false
        private set

    @Expose(deserialize = false)
    @SerializedName("web_url")
    var webUrl: String = ""
        private set
}
