/*
 * Reports whether an operation completed, along with its output file.
 */
package app.audio;

import java.io.File;

public interface CompletionCallback {
    void onComplete(boolean complete, File output);
}
