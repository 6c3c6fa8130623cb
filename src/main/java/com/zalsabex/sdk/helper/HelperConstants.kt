/*
 * Declares a class that cannot be instantiated outside itself and has an empty companion object.
 */
package com.zalsabex.sdk.helper

internal class HelperConstants private constructor() {
    companion object
}
