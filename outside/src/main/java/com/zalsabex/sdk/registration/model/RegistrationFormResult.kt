package com.zalsabex.sdk.registration.model

import android.os.Parcel
import android.os.Parcelable
import requirements.LocalRequirement

/**
 * Registration form result
 *
 * @property required          whether form is required
 * @property minAge            registration require min age
 * @property maxAge            registration require max age
 * @property enabled           whether form is shown
 * @property phoneVerified     ever verified by phone
 * @property emailVerified     ever verified by email
 * @property agreed            agree the form and not trigger by existed verification
 */
class RegistrationFormResult(
    val required: Boolean,
    val minAge: Int,
    val maxAge: Int,
    val enabled: Boolean,
    val phoneVerified: Boolean,
    val emailVerified: Boolean,
    private val agreed: Boolean,
) : Parcelable {

    /**
     * required, minAge, maxAge and enabled are copied from the requirement. agreed is false when
     * the result comes from an existing verification, and true when it comes from the form.
     */
    constructor(requirement: LocalRequirement, phoneVerified: Boolean, emailVerified: Boolean, agreed: Boolean) : this(
        requirement.isRequired,
        requirement.minAge,
        requirement.maxAge,
        requirement.isEnabled,
        phoneVerified,
        emailVerified,
        agreed,
    )

    @Override
    override fun describeContents(): Int = 0

    @Override
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeInt(if (required) 1 else 0)
            writeInt(minAge)
            writeInt(maxAge)
            writeInt(if (enabled) 1 else 0)
            writeInt(if (phoneVerified) 1 else 0)
            writeInt(if (emailVerified) 1 else 0)
            writeInt(if (agreed) 1 else 0)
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
                    readInt() != 0
                )
            }

        @Override
        override fun newArray(size: Int): Array<RegistrationFormResult?> {
            return arrayOfNulls(size)
        }
    }
}
