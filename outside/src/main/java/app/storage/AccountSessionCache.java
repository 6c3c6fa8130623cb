package app.storage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsabex.sdk.PlatformSdk;

import com.ixtefen.pay.android.helper.AppUtils;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import app.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the user session in the Android AccountManager, together with a fallback
 * preference store that is kept in sync with it.
 */
public class AccountSessionCache extends SessionCache {

    // SDK prefix followed by the app id and the signature hash
    private static final String ACCOUNT_TYPE =
            "com.ixtefen.msdk"
                    + AccountUtils.getAppId(PlatformSdk.getAppContext())
                    + AppUtils.getSignatureHash(PlatformSdk.getAppContext());

    /**
     * These fields, and the static account type, read PlatformSdk.getAppContext() when first
     * loaded, so the app context must be set before getInstance is first called.
     */
    private final AccountManager accountManager = AccountManager.get(PlatformSdk.getAppContext());
    private final TokenCache fallbackStore = new TokenCache(PlatformSdk.getAppContext(), "com.ixtefen.msdk.persist.fallback");

    private static volatile AccountSessionCache instance;

    private AccountSessionCache() {

    }

    /**
     * Finds the first account of this SDK's account type in the AccountManager.
     *
     * @return an Account object, or null if none is found or the lookup fails.
     */
    private Account findAccount() {
        Account[] accounts = null;

        try {
            accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Only the first account of this type is used. Returns null when there is none or the
        // lookup threw.
        return (accounts != null && accounts.length > 0) ? accounts[0] : null;
    }

    /**
     * Obtain the instance of the manager.
     *
     * @return the instance of AccountSessionCache.
     */
    public static AccountSessionCache getInstance() {
        // Double-checked locking on the volatile field, so only one instance is built.
        if (instance == null) {
            synchronized (AccountSessionCache.class) {
                if (instance == null) {
                    instance = new AccountSessionCache();
                }
            }
        }

        return instance;
    }

    /**
     * Returns both the username and password entries, or an empty map, never just one of them.
     * Failures are logged and also give an empty map.
     */
    private Map<String, String> readAccountData() {
        Map<String, String> entries = new HashMap<>();

        try {
            Account account = findAccount();
            if (account != null && ACCOUNT_TYPE.equals(account.type)) {
                // there should be 2 keys
                String usernameKey = getUsernameKey();
                String passwordKey = getPasswordKey();
                String usernameValue = accountManager.getUserData(account, usernameKey);
                String passwordValue = accountManager.getUserData(account, passwordKey);
                if (!(TextUtils.isEmpty(usernameValue) || TextUtils.isEmpty(passwordValue))) {
                    entries.put(usernameKey, usernameValue);
                    entries.put(passwordKey, passwordValue);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        return entries;
    }

    /**
     * Same rule as readAccountData: both keys must be non-empty, otherwise the result is empty.
     */
    private Map<String, String> readFallbackData() {
        Map<String, String> entries = new HashMap<>();

        Map<String, String> storedEntries = fallbackStore.getAll();
        if (storedEntries != null) {
            String usernameKey = getUsernameKey();
            String passwordKey = getPasswordKey();
            String usernameValue = storedEntries.get(usernameKey);
            String passwordValue = storedEntries.get(passwordKey);
            if (!(TextUtils.isEmpty(usernameValue) || TextUtils.isEmpty(passwordValue))) {
                entries.put(usernameKey, usernameValue);
                entries.put(passwordKey, passwordValue);
            }
        }

        return entries;
    }

    /**
     * If the account exists, every entry is written as user data. If not, a new account is created
     * only when the username key is present, named after the username, with the password possibly
     * null. Without an account and without a username, the data is dropped.
     */
    private void writeAccountData(Map<String, String> data) {
        if (data == null) {
            return;
        }

        try {
            Account account = findAccount();
            if (account != null
                    && ACCOUNT_TYPE.equals(account.type)
                    && data.entrySet() != null) { // account already exists
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    accountManager.setUserData(account, entry.getKey(), entry.getValue());
                }
            } else if (data.containsKey(getUsernameKey())) { //check creation required data
                String username = data.get(getUsernameKey());
                String password = null;
                String passwordKey = getPasswordKey();

                if (data.containsKey(passwordKey)) {
                    password = data.get(passwordKey);
                }

                // create new account with the userdata
                account = new Account(username, ACCOUNT_TYPE);
                Bundle userData = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    userData.putString(entry.getKey(), entry.getValue());
                }
                accountManager.addAccountExplicitly(account, password, userData);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Merges the account data into fallbackData and writes the result back to whichever
    // store lacks entries. When the account holds a username, its values win on conflicts.
    private void mergeAndSync(Map<String, String> fallbackData, Map<String, String> accountData) {
        String key = getUsernameKey();
        String accountString = accountData.get(key);
        String fallbackString = fallbackData.get(key);

        // usernames are parsed as numbers; the fallback one is only checked
        long usernameTime = (accountString != null) ? Long.parseLong(accountString) : 0;
        if (fallbackString != null) {
            Long.parseLong(fallbackString);
        }

        Map<String, String> storeInAccount = new HashMap<>();
        Map<String, String> overwriteInFallback = new HashMap<>();
        Map<String, String> storeInFallback = new HashMap<>();

        // Entries with null keys or values are skipped in both loops.
        for (Map.Entry<String, String> entry : accountData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            if (!fallbackData.containsKey(entry.getKey())) {
                storeInFallback.put(entry.getKey(), entry.getValue());
            }
        }

        // join up the data from both sources and generate which data needs to be updated
        // storeInAccount = keys added to fallback source
        // overwriteInFallback = conflict resolved values from account source
        // storeInFallback = keys added to account source
        for (Map.Entry<String, String> entry : fallbackData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            if (!accountData.containsKey(entry.getKey())) {
                storeInAccount.put(entry.getKey(), entry.getValue());
            } else {
                if (!entry.getValue().equals(accountData.get(entry.getKey()))) {
                    overwriteInFallback.put(entry.getKey(), accountData.get(entry.getKey()));
                }
            }
        }

        // add the account-only entries to the fallback data
        fallbackData.putAll(storeInFallback);

        // With a positive username, the account wins: the fallback store takes the account's
        // conflicting and extra values, and the account gets the keys only the fallback had.
        // Otherwise fallbackData, still holding its own values on conflicts, is written to the
        // account.
        if (usernameTime > 0) {
            if (!overwriteInFallback.isEmpty() || !storeInFallback.isEmpty()) {
                fallbackData.putAll(overwriteInFallback);
                fallbackStore.putAll(fallbackData);
            }
            if (!storeInAccount.isEmpty()) {
                writeAccountData(fallbackData);
            }
        } else {
            if (!overwriteInFallback.isEmpty() || !storeInAccount.isEmpty()) {
                writeAccountData(fallbackData);
            }
            if (!storeInFallback.isEmpty()) {
                fallbackStore.putAll(fallbackData);
            }
        }
    }

    @Override
    public Map<String, String> getAll() {
        // get data form both sources
        Map<String, String> fallbackData = readFallbackData();
        Map<String, String> accountData = readAccountData();

        // synchronize the sources, fill in any blanks
        mergeAndSync(fallbackData, accountData);

        // return the result
        return fallbackData;
    }

    /**
     * Writes only the account. The fallback store catches up on the next getAll.
     */
    @Override
    public void putCredentials(String username, String password) {
        try {
            Account account = findAccount();
            if (account != null
                    && ACCOUNT_TYPE.equals(account.type)) {
                // account already exists
                accountManager.setUserData(account, getUsernameKey(), username);
                accountManager.setUserData(account, getPasswordKey(), password);
            } else {
                String usernameKey = getUsernameKey();
                String passwordKey = getPasswordKey();
                account = new Account(username, ACCOUNT_TYPE);
                Bundle userData = new Bundle();
                userData.putString(usernameKey, username);
                userData.putString(passwordKey, password);
                accountManager.addAccountExplicitly(account, password, userData);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Remove a key from the cached data store.
     *
     * @param key is a key which is used to delete its correspondant value from the store.
     */
    @Override
    public void remove(String key) {
        // Removed from the account's user data too, so the next getAll does not copy it back.
        fallbackStore.remove(key);
        try {
            Account account = findAccount();
            if (account != null && ACCOUNT_TYPE.equals(account.type)) {
                accountManager.setUserData(account, key, null);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Update all entries in the cache.
     *
     * @param entries is a map containing all entries to be updated.
     */
    @Override
    public void putAll(Map<String, String> entries) {
        // The fallback store is written first, so that getAll merges the new entries. Then the
        // entries override the merged map, and the whole map is written to the account.
        fallbackStore.putAll(entries);
        Map<String, String> allData = getAll();
        for (String key : entries.keySet()) {
            allData.put(key, entries.get(key));
        }

        writeAccountData(allData);
    }

    /**
     * Clear both account data and local storage.
     */
    public void clearAccount() {
        // clear local storage
        fallbackStore.clear();

        // clear account manager store
        try {
            Account account = findAccount();

            if (account != null && ACCOUNT_TYPE.equals(account.type)) {
                // Null callback and handler: the removal result is not reported back. The fallback
                // store was already cleared above.
                accountManager.removeAccount(account, null, null);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Compares the fallback store with the account data. If the fallback store holds a
     * username or password that differs from the account's, those keys are removed from the
     * fallback store and its username is returned. Otherwise both stores are cleared and the
     * account's username is returned.
     *
     * @return the resolved username
     */
    public String resolveToken() {
        // get content of two arbiters
        Map<String, String> fallbackManager = fallbackStore.getAll();
        Map<String, String> accountManager = readAccountData();

        if (accountManager == null) {
            // can't proceed without a trustworthy source
            return super.createDefault();
        }

        // In this method accountManager is the map from readAccountData, which shadows the field
        // of the same name.
        String userKey = getUsernameKey(),
                userInAcct = accountManager.get(userKey),
                userInMgr = fallbackManager.get(userKey),
                passKey2 = getPasswordKey(),
                passInAcct = accountManager.get(passKey2),
                passInMgr = fallbackManager.get(passKey2);

        // determine which has username and access token
        if ((!TextUtils.isEmpty(userInMgr) && !StringUtils.equalsSafe(userInMgr, userInAcct))
            || (!TextUtils.isEmpty(passInMgr) && !StringUtils.equalsSafe(passInMgr, passInAcct)) ) {
            // the fallback store differs from the account
            fallbackStore.remove(userKey);
            fallbackStore.remove(passKey2);
            return userInMgr;
        }

        // both agree: clear both stores and return the account's username
        clearAccount();
        return userInAcct;
    }
}
