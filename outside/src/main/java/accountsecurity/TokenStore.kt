/*
 * Holds account-security tokens in one object: two tokens go through ValueDelegate with an empty
 * default, while the open id reads and writes PrefsCache directly.
 */
package accountsecurity

import com.zalsabex.sdk.PlatformSdk
import delegate.ValueDelegate
import app.storage.PrefsCache

internal object TokenStore {
    private val prefs = PrefsCache.getInstance(PlatformSdk.getAppContext())

    var verifierToken: String by ValueDelegate(this, "")

    var identityToken: String by ValueDelegate(this, "")

    // Persisted in shared preferences, unlike the tokens above
    var accountSecurityOpenId: String
        get() = prefs.getString("account_security_open_id", "")
        set(value) {
            prefs.putString("account_security_open_id", value)
        }

    /**
     * Resets only the two delegated tokens; accountSecurityOpenId keeps its stored value.
     */
    @Synchronized
    fun clear() {
        verifierToken = ""
        identityToken = ""
    }
}
