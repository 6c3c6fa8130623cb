package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.k_2;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import hc.j0_2;

import java.io.IOException;

import xc.h_2;

/**
 * Reads one JSON value from a response and closes the response in all cases.
 */
final class JsonResponseBodyConverter<T> implements h_2<j0_2, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    JsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T a(j0_2 value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.c());
        try {
            T result = adapter.read(jsonReader);
            // Trailing content after the first value is rejected rather than ignored.
            if( !(jsonReader.peek() == JsonToken.END_DOCUMENT) )
            {
                throw new k_2("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            // Runs even when parsing throws.
            value.close();
        }
    }
}
