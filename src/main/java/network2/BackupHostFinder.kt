/*
 * Maps a request host to a fallback host, building the fallback at call time so prefixed variants
 * read the current app id.
 */
package network2

import com.zalsabex.sdk.SdkFacade

class BackupHostFinder {
    private val hosts: Map<String, HostBuilder> = mapOf(
        "connect.primary.example" to PrefixedBackupHost("connect.backup.example"),
        "msdk.primary.example" to  PrefixedBackupHost("msdk.backup.example"),
        "shop.primary.example" to  FixedBackupHost("shop.backup.example")
    )

    fun findBackupHost(host: String): String? {
        // Matching is by substring, so "api.shop.primary.example" also yields
        // "shop.backup.example"; the first match in declaration order wins, and no match returns
        // null.
        return hosts.filterKeys { host.contains(it) }.values.firstOrNull()?.build()
    }

    private fun interface HostBuilder {
        fun build(): String
    }

    // Prefixes the backup host with the app id when one is set
    private class PrefixedBackupHost(private val backupHost: String) : HostBuilder {
        override fun build(): String {
            val appId = SdkFacade.getAppId()
            if (appId.isEmpty()) {
                return backupHost
            }

            // For app id "abc" this gives "abc.connect.backup.example".
            return "$appId.$backupHost"
        }
    }

    private class FixedBackupHost(private val backupHost: String) : HostBuilder {
        override fun build(): String {
            return backupHost
        }
    }
}
