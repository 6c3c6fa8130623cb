/*
 * A user's verification state, filled from JSON by Gson under the SerializedName keys; identity
 * details such as name, mobile and birth date are private fields.
 */
package verify

import com.google.gson.annotations.SerializedName

class VerifiedUser {
    @SerializedName("has_user_identified")
    var isIdentified: Boolean = false
        private set

    @SerializedName("has_user_skipped")
    var isSkipped: Boolean = false
        private set

    @SerializedName("is_guardian")
    private var isGuardian: Boolean = false

    @SerializedName("verify_source")
    var verifySource: Int = 0
        private set

    @SerializedName("name")
    private var name: String = ""

    @SerializedName("mobile")
    private var mobile: String = ""

    @SerializedName("dob")
    private var dateOfBirth: String = ""

    @SerializedName("prefill_mobile")
    var prefillMobile: String = ""
        private set

    /**
     * Stays -1 when the JSON has no platform key.
     */
    @SerializedName("platform")
    private var platform: Int = -1

    /**
     * Unlike the fields above, these three can be reassigned by callers.
     */
    @SerializedName("verification_status")
    var verificationStatus: String = ""

    @SerializedName("age_group")
    var ageGroup: String = ""

    @SerializedName("reject_reason")
    var rejectReason: String = ""
}
