package app.json;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface is a general definition for parsing streamed data.
 * <p/>
 * Concrete implementations can return different data types based on the parsed data.
 */
public interface StreamParser {

    /**
     * Parse the stream and return the parsed object. Return types are based upon the implementation
    * of the method
    *
    * @param in
    *            The input stream to parse and create the object
    * @throws IOException
    *             If there is a problem reading or parsing the stream
    */
    Object parseStream(InputStream in) throws IOException;
}
