/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.zalsabex.sdk.exts

class ReservedExtKtO
