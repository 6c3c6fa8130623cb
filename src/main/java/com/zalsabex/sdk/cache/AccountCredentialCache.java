/*
 * Keeps one credential pair, a value under getPrimaryKey() and one under getSecondaryKey(), in two
 * stores at once: user data on an Android AccountManager account of this app's type, and a
 * TokenCache fallback. loadAll reads both sides, and mergeCredentials copies entries missing on
 * one side to the other and writes back whichever store is behind. save writes only the account,
 * store writes the fallback and then the account, and remove and clear act on both. The
 * CredentialStore overrides route through these, so generic callers get the merged view.
 */
package com.zalsabex.sdk.cache;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

import java.util.HashMap;
import java.util.Map;


public class AccountCredentialCache extends CredentialStore {
    //fallback store
    private final TokenCache fallbackStore;
    //store using account manager (system)
    private final AccountManager accountManager;
    /* Account type is built from the app id & app version */
    private final static String accountType = "com.ixtefen.msdk" + AccountUtils.getAppId(SdkFacade.getAppContext()) + AccountUtils.getAppVersion(SdkFacade.getAppContext());
    private static volatile AccountCredentialCache instance;

    /**
     * Both stores are built from the application context held by SdkFacade, not from any caller's
     * context.
     */
    private AccountCredentialCache() {
        accountManager = AccountManager.get(SdkFacade.getAppContext());
        //set up the fallback store
        fallbackStore = new TokenCache(
                SdkFacade.getAppContext(),
                "com.ixtefen.msdk.persist.fallback"
        );
    }

    /**
     * Returns the first account of this type, or null when none exists or the AccountManager call
     * throws, for example when access is refused.
     */
    private Account findAccount() {
        try {
            Account[] availableAccounts = accountManager.getAccountsByType(accountType);
            if (availableAccounts.length > 0) {
                return availableAccounts[0];
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    public static AccountCredentialCache getInstance() {
        if (instance == null) {
            synchronized (AccountCredentialCache.class) {
                if (instance == null) {
                    instance = new AccountCredentialCache();
                }
            }
        }
        return instance;
    }

    private Map readAccountCredentials() {
        Map<String, String> accountCredentials = new HashMap<>();
        try {
            Account account = findAccount();
            //Check account type first. Account data is not read unless the account has this app's type
            if (account == null || !accountType.equals(account.type)) {
                return accountCredentials;
            }
            String sessionKey = getPrimaryKey();
            String timestampKey = getSecondaryKey();
            String token = accountManager.getUserData(account, sessionKey);
            String timestamp = accountManager.getUserData(account, timestampKey);
            // The pair is returned only when both values are non-empty; a lone token or timestamp
            // yields an empty map.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(timestamp)) {
                accountCredentials.put(sessionKey, token);
                accountCredentials.put(timestampKey, timestamp);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return accountCredentials;
    }

    /**
     * Mirrors readAccountCredentials for the fallback store: a null store map or a half-filled
     * pair both give an empty map.
     */
    private Map readFallbackCredentials() {
        Map<String, String> fallbackCredentials = new HashMap<>();
        Map sharedPreferencesCredentials = fallbackStore.getAllEntries();
        if (sharedPreferencesCredentials == null) {
            return fallbackCredentials;
        }
        String sessionKey = getPrimaryKey();
        String timestampKey = getSecondaryKey();
        String token = (String) sharedPreferencesCredentials.get(sessionKey);
        String timestamp = (String) sharedPreferencesCredentials.get(timestampKey);
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(timestamp)) {
            fallbackCredentials.put(sessionKey, token);
            fallbackCredentials.put(timestampKey, timestamp);
        }
        return fallbackCredentials;
    }

    private void writeAccountCredentials(Map credentials) {
        if(credentials == null) {
            return;
        }
        try {
            Account account = findAccount();
            //check account type first. Account data is not written unless the account has this app's type
            if (account == null || !accountType.equals(account.type) || credentials.entrySet() == null) {
                // Creating an account needs the primary-key value because it becomes the account
                // name; without it nothing is written.
                if (!credentials.containsKey(getPrimaryKey())) {
                    return;
                }
                String sessionToken = (String) credentials.get(getPrimaryKey());
                String password = null;
                if (credentials.containsKey(getSecondaryKey())) {
                    password = (String) credentials.get(getSecondaryKey());
                }
                // The new account is named after the primary-key value and gets the secondary-key
                // value as its password, with every entry copied into its user data.
                Account newAccount = new Account(sessionToken, accountType);
                Bundle userData = new Bundle();
                for (Object entryObject : credentials.entrySet()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) entryObject;
                    userData.putString(entry.getKey(), entry.getValue());
                }
                accountManager.addAccountExplicitly(newAccount, password, userData);
            }
            else {
                // An existing account is updated entry by entry, leaving its other user data keys
                // untouched.
                for (Object objectEntry : credentials.entrySet()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) objectEntry;
                    accountManager.setUserData(account, entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Sorts keys into account-only, fallback-only and present-in-both-with-different-values, then
     * picks which side to update from whether the account's parsed value is positive. Example:
     * with an empty account store and a fallback holding both keys, timestamp stays 0 and both
     * keys are fallback-only, so writeAccountCredentials creates the account from the fallback
     * map. fallbackCredentials is changed in place and is what loadAll returns.
     */
    private void mergeCredentials(Map fallbackCredentials, Map accountCredentials) {
        String timestampKey = getPrimaryKey();
        // The account's value under the primary key is parsed as a long. A non-numeric value
        // throws NumberFormatException out of loadAll, and so does the fallback parse below.
        String timestampString = (String) accountCredentials.get(timestampKey);
        String fallbackTimestampString = (String) fallbackCredentials.get(timestampKey);
        long timestamp = 0;
        if (timestampString != null) {
            timestamp = Long.parseLong(timestampString);
        }
        if (fallbackTimestampString != null) {
            // throws on a malformed fallback value
            Long.parseLong(fallbackTimestampString);
        }
        Map mixMatchMismatchCredentials = new HashMap();
        Map fallbackOnlyCredentials = new HashMap();
        Map accountOnlyCredentials = new HashMap();
        for (Object accountEntryObject : accountCredentials.entrySet()) {
            Map.Entry<String, String> accountEntry = (Map.Entry<String, String>) accountEntryObject;
            // Entries with a null key or value are skipped, so they never reach the maps that get
            // written.
            if (accountEntry == null || accountEntry.getKey() == null ||
                    accountEntry.getValue() == null) {
                continue;
            }
            if (!fallbackCredentials.containsKey(accountEntry.getKey())) {
                accountOnlyCredentials.put(accountEntry.getKey(), accountEntry.getValue());
            }
        }
        for (Object fallbackEntryObject : fallbackCredentials.entrySet()) {
            Map.Entry<String, String> fallbackEntry = (Map.Entry<String, String>) fallbackEntryObject;
            if (fallbackEntry == null || fallbackEntry.getKey() == null ||
                    fallbackEntry.getValue() == null) {
                continue;
            }
            if (!accountCredentials.containsKey(fallbackEntry.getKey())) {
                fallbackOnlyCredentials.put(fallbackEntry.getKey(), fallbackEntry.getValue());
            }
            else if (!fallbackEntry.getValue().equals(accountCredentials.get(fallbackEntry.getKey())))
            {
                // A mismatch records the account's value, so applying this map lets the account
                // side win.
                mixMatchMismatchCredentials.put(fallbackEntry.getKey(), accountCredentials.get(fallbackEntry.getKey()));
            }
        }
        // Account-only entries join the returned map in both branches, before either store is
        // written.
        fallbackCredentials.putAll(accountOnlyCredentials);
        if (timestamp > 0) {
            if (!mixMatchMismatchCredentials.isEmpty() || !accountOnlyCredentials.isEmpty()) {
                // account manager values win on conflicts, update local store then
                fallbackCredentials.putAll(mixMatchMismatchCredentials);
                fallbackStore.putAllEntries(fallbackCredentials);
            }
            if (!fallbackOnlyCredentials.isEmpty()) {
                // local fallback store has extra keys, update account manager (system) then
                writeAccountCredentials(fallbackCredentials);
            }
        }
        // no value in the account manager: the fallback values win on conflicts
        else {
            if (!mixMatchMismatchCredentials.isEmpty() || !fallbackOnlyCredentials.isEmpty()) {
                writeAccountCredentials(fallbackCredentials);
            }
            if (!accountOnlyCredentials.isEmpty()) {
                fallbackStore.putAllEntries(fallbackCredentials);
            }
        }
    }

    /**
     * Reads the fallback first and the account second, merges them, and returns the fallback map
     * with account values folded in. Any call may write to either store.
     */
    public Map loadAll() {
        Map fallbackCredentials = readFallbackCredentials();
        Map accountCredentials = readAccountCredentials();
        mergeCredentials(fallbackCredentials, accountCredentials);
        return fallbackCredentials;
    }

    /**
     * Writes only the account, never the fallback store; a missing account is created with the
     * token as its name and the timestamp as its password.
     */
    @Override
    public void save(String token, String timestamp) {
        try {
            Account account = findAccount();
            if (account == null || !accountType.equals(account.type)) {
                String sessionKey = getPrimaryKey();
                String timestampKey = getSecondaryKey();
                Account newAccount = new Account(token, accountType);
                Bundle userData = new Bundle();
                userData.putString(sessionKey, token);
                userData.putString(timestampKey, timestamp);
                accountManager.addAccountExplicitly(newAccount, timestamp, userData);
            } else {
                accountManager.setUserData(account, getPrimaryKey(), token);
                accountManager.setUserData(account, getSecondaryKey(), timestamp);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void remove(String key) {
        // Removes the key from the fallback store and from the account's user data, so the next
        // load() does not add it back from the account.
        fallbackStore.removeKey(key);
        try {
            Account account = findAccount();
            if (account != null && accountType.equals(account.type)) {
                accountManager.setUserData(account, key, null);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The fallback is written before loadAll so the merge sees the new values. The caller's
     * entries are then laid over the merged map, so they replace any account values the merge
     * preferred, and the result is written to the account.
     */
    @Override
    public void store(Map credentials) {
        fallbackStore.putAllEntries(credentials);
        Map<String, String> accountCredentials = loadAll();
        for (Object entryObject : credentials.keySet()) {
            accountCredentials.put((String) entryObject, (String) credentials.get(entryObject));
        }
        writeAccountCredentials(accountCredentials);
    }

    /**
     * Empties the fallback and removes this app's whole account rather than just its user data;
     * with no matching account, only the fallback is cleared.
     */
    public void clear()
    {
        fallbackStore.clearAll();
        try {
            Account account = findAccount();
            if (account == null || !accountType.equals(account.type)) {
                return;
            }
            accountManager.removeAccount(account, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Compares the fallback pair with the account pair. If the fallback token or timestamp is
     * non-empty and differs from the account's, both fallback keys are deleted and the fallback
     * token is returned. Otherwise both stores are cleared and the account token is returned, so
     * every call deletes stored credentials somewhere.
     */
    public String resolveCredential() {
        Map tokens = fallbackStore.getAllEntries();
        Map accountTokens = readAccountCredentials();
        if (accountTokens == null) {
            return super.readCredential();
        } else {
            String tokenKey = getPrimaryKey();
            String timestampKey = getSecondaryKey();
            String accountToken = (String) accountTokens.get(tokenKey);
            String token = (String) tokens.get(tokenKey);
            String accountTimestamp = (String) accountTokens.get(timestampKey);
            String timestamp = (String) tokens.get(timestampKey);
            if ((!TextUtils.isEmpty(token) && !TextUtils.equals(token, accountToken)) ||
                    (!TextUtils.isEmpty(timestamp) && !TextUtils.equals(timestamp, accountTimestamp))) {
                fallbackStore.removeKey(tokenKey);
                fallbackStore.removeKey(timestampKey);
                return token;
            } else {
                clear();
                return accountToken;
            }
        }
    }

    /** The stored uid (primary key). */
    public String getUserId() {
        return (String) loadAll().get(getPrimaryKey());
    }

    /** The stored secret (secondary key). */
    public String getSessionId() {
        return (String) loadAll().get(getSecondaryKey());
    }

    /**
     * These CredentialStore map operations delegate to loadAll, store and remove, so generic
     * callers get the same merge and dual-write behaviour.
     */
    @Override
    public Map getAllEntries() {
        return loadAll();
    }

    @Override
    public void putAllEntries(Map entries) {
        store(entries);
    }

    @Override
    public void removeKey(String key) {
        remove(key);
    }
}
