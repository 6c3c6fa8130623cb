/*
 * A plain holder: callers set and read the public password directly, with no checks.
 */
package token;

/**
 * The secret a new guest account is registered with.
 */
public class AccountCredentials {
    public String password;
}
