/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package com.soldanor.freefireth;

public class FFFileProvider extends androidx.core.content.FileProvider {}
