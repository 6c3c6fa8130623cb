/*
 * Three hooks for a registration flow: one for its PluginResult and two for the form dialog.
 */
package com.zalsabex.sdk.registration

import plugin.PluginResult

/**
 * Hears a registration flow: its result, and the form's dialog being shown and closed.
 */
interface RegistrationCallback {
    fun onResult(result: PluginResult)

    fun onDialogShown()

    fun onDialogClosed(errorCode: Int)
}
