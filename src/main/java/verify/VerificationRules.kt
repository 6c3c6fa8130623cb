/*
 * Verification settings that Gson fills from JSON under the SerializedName keys; the private
 * setters stop outside code from changing them after parsing.
 */
package verify

import com.google.gson.annotations.SerializedName

open class VerificationRules {
    @SerializedName("is_form_required")
    var isRequired: Boolean = false
        private set

    @SerializedName("is_skippable")
    var isSkippable: Boolean = false
        private set

    @SerializedName("gov_min_age")
    var governmentMinAge: Int = 0
        private set

    @SerializedName("game_min_age")
    var gameMinAge: Int = 0
        private set

    /**
     * Stays an empty list when the JSON has no verify_order key, because Gson keeps the
     * constructor default.
     */
    @SerializedName("verify_order")
    var verifyOrder: List<String> = emptyList()
        private set
}
