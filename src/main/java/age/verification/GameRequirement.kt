/*
 * Holds a game's age-verification settings, filled either by Gson from the snake_case JSON keys or
 * by the secondary constructor from a WebVerification response.
 */
package age.verification

import com.google.gson.annotations.SerializedName
import verify.WebVerification

class GameRequirement(@SerializedName("is_form_required") private val isRequired: Boolean,
                      @SerializedName("game_min_age") private val gameMinimumAge: Int,
                      @SerializedName("gov_min_age") private val govMinimumAge: Int,
                      @SerializedName("is_skippable") private val isSkippable: Boolean,
                      @SerializedName("verify_order") private val verifyOrder: List<String>) {
    /**
     * Copies the five values from the response one to one, so both ways of building the object
     * give the same private fields.
     */
    public constructor(gameRequirementResponse: WebVerification) : this(isRequired = gameRequirementResponse.isRequired,
            gameMinimumAge = gameRequirementResponse.gameMinAge,
            govMinimumAge = gameRequirementResponse.governmentMinAge,
            isSkippable = gameRequirementResponse.isSkippable,
            verifyOrder = gameRequirementResponse.verifyOrder)
}
