/*
 * Message exception that also keeps an integer code set at construction.
 */
package exceptions;

public class CodedException extends MessageException {

    private final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }
}
