/*
 * Pairs an optional verification provider, null by default, with a required third-party age group.
 */
package age.verification

class VerificationPolicy(
        val provider: AgeVerificationProvider? = null,
        val thirdPartyAgeGroup: AgeGroup
)
