/*
 * A class that cannot be instantiated, whose companion object has no members.
 */
package com.zalsabex.sdk.helper

class Constants private constructor() {

    companion object
}
