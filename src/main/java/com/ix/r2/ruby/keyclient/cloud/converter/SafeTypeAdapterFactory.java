/*
 * Wraps the adapter Gson would otherwise use for each requested type, so that a failing read
 * returns null or a fresh default object instead of throwing, and a failing write falls back to
 * writing null. Both directions forward to that delegate adapter and only step in when it throws
 * one of the caught exceptions.
 */
package com.ix.r2.ruby.keyclient.cloud.converter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.io.IOException;

/**
 * Intent : Avoid crash while writing or reading for Json object
 */
public class SafeTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Passing this factory to getDelegateAdapter makes Gson skip it and return the next
        // adapter, so the wrapper never wraps itself.
        final TypeAdapter delegate = gson.getDelegateAdapter(this, type);
        LogUtils.sd("SafeTypeAdapterFactory","type_rawData:"+type.getRawType());
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                try {
                    delegate.write(out, value);
                } catch (IOException e) {
                    // The delegate is asked again to write null; a second IOException is not
                    // caught and reaches the caller.
                    delegate.write(out, null); // Serializing as 'null' in case of IOException in the delegate.
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                try {
                    return (T) delegate.read(in);
                } catch (IOException e) {
                    // skipValue moves the reader past the failing value so the enclosing adapter
                    // can go on with the next field, which then reads as null.
                    in.skipValue();
                    LogUtils.sd("SafeTypeAdapterFactory", "IOException");
                    return null;
                } catch (IllegalStateException e) {
                    in.skipValue();
                    LogUtils.sd("SafeTypeAdapterFactory", "IllegalStateException Error!\n" + e.getMessage());
                    return null;
                } catch (JsonSyntaxException e) {
                    in.skipValue();
                    LogUtils.sd("SafeTypeAdapterFactory", "JsonSyntaxException");
                    // Only plain Class types get a fallback object; a generic type such as
                    // List<String> arrives as a ParameterizedType and yields null. newInstance
                    // needs an accessible no-argument constructor, and any failure there also
                    // yields null.
                    if(type.getType() instanceof Class) {
                        try {
                            LogUtils.sd("SafeTypeAdapterFactory","type.getType():"+((Class) type.getType()).newInstance());
                            return (T)((Class) type.getType()).newInstance();
                        } catch (Exception e1) {
                            LogUtils.sd("SafeTypeAdapterFactory","e1"+e1.getMessage());
                            return null;
                        }
                    }else {
                        return null;
                    }
                }
            }
        };
    }
}
