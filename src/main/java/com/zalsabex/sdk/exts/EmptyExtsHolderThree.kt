/*
 * Declares an empty class with no members or behavior.
 */
package com.zalsabex.sdk.exts

class EmptyExtsHolderThree
