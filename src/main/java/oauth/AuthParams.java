/*
 * One grant kind, TOKEN, whose responseType gives the text "token".
 */
package oauth;

/**
 * The kind of grant a token request asks for.
 */
public enum AuthParams {
    TOKEN("token");

    private final String responseType;

    AuthParams(String responseType) {
        this.responseType = responseType;
    }

    public String responseType() {
        return responseType;
    }
}
