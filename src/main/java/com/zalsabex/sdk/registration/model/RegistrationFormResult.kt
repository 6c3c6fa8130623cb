package com.zalsabex.sdk.registration.model

import android.os.Parcel
import android.os.Parcelable
import age.verification.AgeVerificationProvider
import verify.WebVerification

/**
 * Registration form result
 *
 * @property isRequired         whether form is required
 * @property gameMinAge         registration require game min age
 * @property govMinAge          registration require government min age
 * @property isSkippable        whether form can be skipped
 * @property isSkipped          the user skipped the form
 * @property isIdentified       the user is identified
 * @property wasFormDisplayed   the form was shown, not answered by existed verification
 * @property verificationStatus the user's verification status
 * @property ageGroup           the user's age group
 * @property verifySource       where the user was verified
 * @property verifyOrder        the order of the verify methods
 */
class RegistrationFormResult(
    val isRequired: Boolean,
    val gameMinAge: Int,
    val govMinAge: Int,
    val isSkippable: Boolean,
    val isSkipped: Boolean,
    val isIdentified: Boolean,
    @get:JvmName("wasFormDisplayed") val wasFormDisplayed: Boolean,
    val verificationStatus: String,
    val ageGroup: String,
    val verifySource: Int,
    val verifyOrder: List<String>,
) : Parcelable {

    /**
     * isRequired, the ages, isSkippable and verifyOrder are copied from the requirement, the
     * verification from the provider. wasFormDisplayed is false when the result comes from an
     * existing verification, and true when it comes from the form.
     */
    constructor(requirement: WebVerification, skipped: Boolean, identified: Boolean, formDisplayed: Boolean, provider: AgeVerificationProvider) : this(
        requirement.isRequired,
        requirement.gameMinAge,
        requirement.governmentMinAge,
        requirement.isSkippable,
        skipped,
        identified,
        formDisplayed,
        provider.verificationStatus,
        provider.ageGroup,
        provider.verifySource,
        requirement.verifyOrder,
    )

    @Override
    override fun describeContents(): Int = 0

    @Override
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeInt(if (isRequired) 1 else 0)
            writeInt(gameMinAge)
            writeInt(govMinAge)
            writeInt(if (isSkippable) 1 else 0)
            writeInt(if (isSkipped) 1 else 0)
            writeInt(if (isIdentified) 1 else 0)
            writeInt(if (wasFormDisplayed) 1 else 0)
            writeString(verificationStatus)
            writeString(ageGroup)
            writeInt(verifySource)
            writeStringList(verifyOrder)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RegistrationFormResult> = RegistrationFormResultCreator()
    }

    class RegistrationFormResultCreator : Parcelable.Creator<RegistrationFormResult> {
        @Override
        override fun createFromParcel(source: Parcel) =
            source.run {
                // Arguments follow the write order, and any nonzero int reads back as true.
                RegistrationFormResult(
                    readInt() != 0,
                    readInt(),
                    readInt(),
                    readInt() != 0,
                    readInt() != 0,
                    readInt() != 0,
                    readInt() != 0,
                    readString()!!,
                    readString()!!,
                    readInt(),
                    createStringArrayList()!!
                )
            }

        @Override
        override fun newArray(size: Int): Array<RegistrationFormResult?> {
            return arrayOfNulls(size)
        }
    }
}
