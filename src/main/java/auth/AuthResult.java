/*
 * Holds empty result types. The private constructor keeps the outer class from being instantiated.
 */
package auth;

/**
 * The kinds of result the SDK's account calls hand to their callbacks.
 */
public final class AuthResult {
    private AuthResult() {
    }

    public static class ProfileResult {
    }

    public static class BalanceResult {
    }

    public static class ErrorResult {
    }

    public static class SessionResult {
    }

    public static class TokenResult {
    }
}
