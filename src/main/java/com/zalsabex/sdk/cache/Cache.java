/*
 * Empty abstract base type that declares no members.
 */
package com.zalsabex.sdk.cache;

public abstract class Cache {

}
