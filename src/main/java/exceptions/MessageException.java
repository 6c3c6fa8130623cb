/*
 * Unchecked exception whose getMessage returns its own stored field, the same string passed to the
 * superclass.
 */
package exceptions;

/**
 * Runtime exception carrying a message.
 */

public class MessageException extends RuntimeException {

    private final String message;

    public MessageException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
