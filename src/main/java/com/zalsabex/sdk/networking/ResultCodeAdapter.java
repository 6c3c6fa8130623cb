/*
 * Gson adapter that stores a ResultCode as its bare integer: reading parses an int and maps it
 * through ResultCode.fromCode, and writing emits getCode(). A JSON null read makes INTEGER.read
 * return null, so intValue throws.
 */
package com.zalsabex.sdk.networking;

import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ResultCodeAdapter extends TypeAdapter<ResultCode> {
    @Override
    public ResultCode read(JsonReader in) throws IOException {
        return ResultCode.fromCode(TypeAdapters.INTEGER.read(in).intValue());
    }

    @Override
    public void write(JsonWriter out, ResultCode value) throws IOException {
        TypeAdapters.INTEGER.write(out, value.getCode());
    }
}
