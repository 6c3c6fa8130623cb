/*
 * Provider.get makes a new agent on each call, and the suffix is read fresh each time.
 */
package network

import com.zalsabex.sdk.SdkFacade

/**
 * What the SDK adds to a user agent: its version and the app's id.
 */
class NetworkAgent {
    /**
     * For version 1.2 and app id 100 this gives "MSDK/1.2 AppId/100".
     */
    fun userAgentSuffix(): String = "MSDK/${SdkFacade.getSdkVersion()} AppId/${SdkFacade.getAppId()}"

    object Provider {
        @JvmStatic
        fun get(): NetworkAgent = NetworkAgent()
    }
}
