/*
 * Declares an empty abstract base type with no members.
 */
package com.ixtefen.sdkunity;

public abstract class SdkUnityBase {

}
