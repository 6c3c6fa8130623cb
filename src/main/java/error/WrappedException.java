/*
 * Unchecked exception carrying any throwable as its cause, so it can be thrown where checked
 * exceptions aren't declared.
 */
package error;

import androidx.annotation.NonNull;

@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
    public WrappedException(@NonNull Throwable cause) {
        super(cause);
    }
}
