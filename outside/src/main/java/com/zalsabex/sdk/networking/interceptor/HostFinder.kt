/*
 * Maps known primary hosts to backup hosts for HostFallbackInterceptor. The lookup takes the first
 * entry whose key is a substring of the host, in declaration order, so "eu.msdk.ixtefen.com"
 * matches the msdk entry. Prefixed builders add SdkFacade.appId in front of the backup host, fixed
 * ones return it unchanged, and a host with no match yields null.
 */
package com.zalsabex.sdk.networking.interceptor

import com.zalsabex.sdk.SdkFacade

class HostFinder {

    private val hosts: Map<String, HostBuilder> = mapOf(
        "connect.ixtefen.com" to PrefixedHostBuilder("connect.gopapi.io"),
        "msdk.ixtefen.com" to PrefixedHostBuilder("msdk.gopapi.io"),
        "shop.ixtefen.com" to FixedHostBuilder("shop.gopapi.io")
    )

    fun resolveBackupHost(host: String): String? {
        return hosts.entries.firstOrNull { (key, _) ->
            host.contains(key)
        }?.value?.build()
    }

    private interface HostBuilder {
        fun build(): String
    }

    private class PrefixedHostBuilder(private val backupHost: String) : HostBuilder {
        override fun build(): String {
            // Throws if appId is null; an empty appId gives the bare backup host, "7" gives
            // "7.msdk.gopapi.io".
            val appId = SdkFacade.appId!!
            return if (appId.isEmpty()) backupHost else "$appId.$backupHost"
        }
    }

    private class FixedHostBuilder(private val backupHost: String) : HostBuilder {
        override fun build(): String {
            return backupHost
        }
    }
}
