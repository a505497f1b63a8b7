/*
 * Given the Gson instance and a type token, creates a TypeAdapter for that type.
 */
package com.google.iasgson;

import com.google.iasgson.reflect.TypeToken;

public interface TypeAdapterFactory {

  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
