/*
 * A Retrofit converter factory that parses every response body with one Gson instance straight
 * into the method's declared return type. It closes the body afterwards. A Void adapter is
 * registered so a Result<Void> reads its data field by skipping it.
 */
package com.ts.transer.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns every JSON body into the Result<T> that ApiService declares; model field names are the
 * JSON keys.
 */
public class TrsConvertFactory extends Converter.Factory {
    private final Gson gson;

    /**
     * The constructor is private, so instances come only from create(), which registers the Void
     * adapter.
     */
    private TrsConvertFactory(Gson gson) {
        this.gson = gson;
    }

    public static TrsConvertFactory create() {
        // Result<Void> carries no data: whatever stands there is skipped
        Gson gson = new GsonBuilder().registerTypeAdapter(Void.class, new TypeAdapter<Void>() {
            @Override
            public void write(JsonWriter out, Void value) throws IOException {
                // A Void value can only be null, so it is written as JSON null.
                out.nullValue();
            }

            @Override
            public Void read(JsonReader in) throws IOException {
                in.skipValue();
                return null;
            }
        }).create();
        return new TrsConvertFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The adapter is looked up once, when the converter is created, and reused for every body
        // it converts.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    return adapter.fromJson(value.charStream());
                } finally {
                    // The finally block closes the body even when parsing throws.
                    value.close();
                }
            }
        };
    }
}
