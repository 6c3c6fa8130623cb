/*
 * Source-only marker annotation for functions and parameters, so it does not appear in compiled
 * classes.
 */
package com.zalsabex.sdk

/**
 * SDK 内部 API 标记注解，仅在源码中保留，用于方法与参数。
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class InternalApi {
    object InstanceHolder
}
