/*
 * Copies three values from the VerifiedUser once, at construction, so later changes to the user
 * are not seen.
 */
package age.verification

import verify.VerifiedUser

/**
 * The user's verification as the id verification server reports it.
 */
class AgeVerificationProvider(user: VerifiedUser) {
    val verificationStatus: String = user.verificationStatus
    val ageGroup: String = user.ageGroup
    val verifySource: Int = user.verifySource
}
