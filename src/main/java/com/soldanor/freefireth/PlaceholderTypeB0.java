/*
 * Empty final class with no fields, methods or state of its own.
 */
package com.soldanor.freefireth;

public final class PlaceholderTypeB0 {
}
