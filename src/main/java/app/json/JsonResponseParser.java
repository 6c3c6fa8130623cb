/*
 * Reads a whole stream as UTF-8 text through StringStreamReader, which drops line separators, and
 * parses the text as a single JSON object.
 */
package app.json;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser implements StreamParser {
    private final StringStreamReader streamReader;

    public JsonResponseParser() {
        streamReader = new StringStreamReader();
    }

    @Override
    public JSONObject parseStream(InputStream in) throws IOException {
        try {
            String streamContent = streamReader.parseStream(in);
            return new JSONObject(streamContent);
        } catch (JSONException e) {
            // Wrapping JSONException lets callers handle read errors and malformed JSON through
            // the single IOException of the StreamParser contract.
            throw new IOException(e);
        }
    }
}
