/*
 * Keeps the verifier and identity tokens in memory, both starting as empty strings. The open id is
 * written to and read from the common cache under one fixed key.
 */
package accountsecurity

import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.cache.CommonCache
import com.zalsabex.sdk.helper.SynchronizedProperty

/**
 * Holds the account security tokens in memory; the open id is kept in the common cache.
 */
internal object SecurityTokenStore {

    private val preferences =
        CommonCache.getInstance(SdkFacade.getAppContext())

    var verifierToken: String by SynchronizedProperty(this, "")
    var identityToken: String by SynchronizedProperty(this, "")

    fun getAccountSecurityOpenId(): String = preferences.getCachedString(ACCOUNT_SECURITY_OPEN_ID, "")

    /**
     * Resets both tokens while holding this object's monitor and leaves the cached open id as it
     * is.
     */
    fun clear() = synchronized(this) {
        verifierToken = ""
        identityToken = ""
    }

    fun setAccountSecurityOpenId(value: String) {
        preferences.putCachedString(ACCOUNT_SECURITY_OPEN_ID, value)
    }

    private const val ACCOUNT_SECURITY_OPEN_ID = "account_security_open_id"
}
