/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zalsabex.sdk.cache;

public abstract class CacheBase {

}
