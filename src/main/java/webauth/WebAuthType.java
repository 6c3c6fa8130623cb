/*
 * Each constant carries two fixed strings, read through the getters; only Token's pair differs.
 */
package webauth;

/**
 * The OAuth response type of a web sign-in, and the redirect's query parameter that carries it.
 */
public enum WebAuthType {
    Code("code", "code"),
    /**
     * Token requests response_type=token but reads access_token from the redirect.
     */
    Token("token", "access_token");

    private final String responseType;
    private final String redirectParam;

    WebAuthType(String responseType, String redirectParam) {
        this.responseType = responseType;
        this.redirectParam = redirectParam;
    }

    public String responseType() {
        return responseType;
    }

    public String redirectParam() {
        return redirectParam;
    }
}
