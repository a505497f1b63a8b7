/*
 * Custom hook turning a JSON element into a T, using the context for nested values; may throw
 * JsonParseException.
 */
package com.google.iasgson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
