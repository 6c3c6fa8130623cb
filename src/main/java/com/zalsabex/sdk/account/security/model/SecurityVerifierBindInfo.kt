/*
 * Holds the bound mobile and email, their pending replacements and the remaining cool-down, all
 * copied from a contact-status response.
 */
package com.zalsabex.sdk.account.security.model

import auth.responses.ContactStatusResponse

internal class SecurityVerifierBindInfo private constructor(
    val mobile: String,
    val email: String,
    val mobileToBe: String,
    val emailToBe: String,
    val remainingCoolDownTime: Long,
    val isInCoolDown: Boolean,
) {
    /**
     * isInCoolDown is derived from the remaining time: 0 gives false, and any value above 0, such
     * as 30, gives true.
     */
    constructor(response: ContactStatusResponse) : this(
        response.mobile,
        response.email,
        response.mobileToBe,
        response.emailToBe,
        response.remainingCoolDownTime,
        response.remainingCoolDownTime > 0
    )

    override fun toString(): String {
        return "SecurityVerifierBindInfo(mobile='$mobile', email='$email', mobileToBe='$mobileToBe', emailToBe='$emailToBe', " +
                "remainingCoolDownTime=$remainingCoolDownTime, isInCoolDown=$isInCoolDown)"
    }
}
