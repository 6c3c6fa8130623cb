/*
 * Identifies a channel member by ID, which is empty by default.
 */
package com.ixtefen.android.vodka.model.unity

data class MemberInfo(
    var memberID: String = "",
)
