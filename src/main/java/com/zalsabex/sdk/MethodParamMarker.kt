package com.zalsabex.sdk

/**
 * Source-only marker for functions and parameters.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
annotation class MethodParamMarker {

    /**
     * Holds no state; being an object, it is one shared instance.
     */
    object Holder
}
