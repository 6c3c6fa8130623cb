package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import hc.h0_2;
import hc.j0_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import xc.h_2;
import xc.z_2;

/**
 * Gson-based converter factory that serves every type, because c and d never decline.
 */
public final class JsonConverterFactory extends h_2.a_2 {
    /**
     * Create an instance using a default {@link Gson} instance for conversion.
     */
    public static JsonConverterFactory createDefault() {
        return createWithGson(new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static JsonConverterFactory createWithGson(Gson gson) {
        // Rejects null here rather than failing on first conversion.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new JsonConverterFactory(gson);
    }

    private final Gson gson;

    private JsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public h_2<?, h0_2> c(
            Type type,
            Annotation[] annotations,
            Annotation[] methodAnnotations,
            z_2 retrofit) {
        // Builds a JsonRequestBodyConverter from Gson's adapter for the declared type.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public h_2<j0_2, ?> d(Type type, Annotation[] annotations, z_2 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonResponseBodyConverter<>(gson, adapter);
    }

}
