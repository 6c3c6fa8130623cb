package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import hc.b0_2;
import hc.h0_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import tc.e_2;

import xc.h_2;

/**
 * Serializes a value to a UTF-8 JSON request body with the given adapter.
 */
final class JsonRequestBodyConverter<T> implements h_2<T, h0_2> {

    private static final b0_2  JSON_MEDIA_TYPE = b0_2.c("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    JsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public h0_2 a(T value) throws IOException {
        e_2 buffer = new e_2();
        Writer writer = new OutputStreamWriter(buffer.V0(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the OutputStreamWriter into the buffer. Reading the buffer before this
        // would miss data.
        jsonWriter.close();
        return h0_2.e(JSON_MEDIA_TYPE,buffer.T());
    }
}
