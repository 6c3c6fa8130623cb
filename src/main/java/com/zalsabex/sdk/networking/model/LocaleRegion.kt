package com.zalsabex.sdk.networking.model

object LocaleRegion {
    const val BR = "br"
    const val VN = "vn"
    const val CN = "cn"
    const val KR = "kr"
    const val US = "us"

    /**
     * The match is case-insensitive, so "pt-BR" matches BR. With no regions passed, it returns
     * false.
     */
    inline fun String.endsWithAny(vararg regions: String): Boolean {
        return regions.any { this.endsWith(it, ignoreCase = true) }
    }

    /** True when the region is one of the given ones, in any case. */
    @JvmStatic
    fun isOneOf(region: String, vararg regions: String): Boolean = regions.any { it.equals(region, ignoreCase = true) }
}
