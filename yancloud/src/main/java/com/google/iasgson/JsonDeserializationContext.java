/*
 * Given to deserializers so they can convert nested JSON elements into a requested type.
 */
package com.google.iasgson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {

  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
