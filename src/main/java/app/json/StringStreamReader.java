package app.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream line by line with the given character set and returns its content as a String.
 * Line separators are not kept.
 */
public class StringStreamReader implements StreamParser {
    private final String charsetName;

    /**
     * Constructs a StringStreamReader that uses UTF-8 for string conversion.
     */
    public StringStreamReader() {
        this("UTF-8");
    }

    /**
     * Constructs a StringStreamReader with the given character set.
     *
     * @param charsetName
     *            The name of the character set used to decode the stream.
     */
    public StringStreamReader(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * @return The content in the given stream as a Java String.
     * @throws IOException
     *             If there is an error parsing or reading the stream.
     */
    @Override
    public String parseStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            // An unknown charsetName fails here as UnsupportedEncodingException, which is an
            // IOException.
            reader = new BufferedReader(new InputStreamReader(in, charsetName));

            String line;
            // readLine drops every line separator, so "a\nb" comes back as "ab". An empty stream
            // gives "".
            while ((line = reader.readLine()) != null)
                sb.append(line);
        } finally {
            // Closing the reader also closes the caller's stream, so the stream cannot be read
            // again afterwards.
            if (reader != null)
                reader.close();
        }

        return sb.toString();
    }
}
