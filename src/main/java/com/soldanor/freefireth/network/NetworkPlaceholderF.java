/*
 * Declares an empty abstract type in the network package.
 */
package com.soldanor.freefireth.network;

public abstract class NetworkPlaceholderF {
}
