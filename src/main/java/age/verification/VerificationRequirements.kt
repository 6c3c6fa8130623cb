/*
 * Bundles a game requirement, a user requirement and a mobile value to prefill, each mapped by
 * Gson from its own JSON key and held in a private property.
 */
package age.verification

import com.google.gson.annotations.SerializedName
import verify.VerifiedUser

class VerificationRequirements(@SerializedName("game_requirement") private var gameRequirement: GameRequirement,
                               @SerializedName("user_requirement") private var userRequirement: VerifiedUser,
                               @SerializedName("prefill_mobile") private var prefillMobile: String)
