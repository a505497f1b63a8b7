/*
 * Holds one static instance through which a JsonReader's pending name can be promoted to a value;
 * INSTANCE must be assigned before use.
 */
package com.google.iasgson.internal;

import com.google.iasgson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
  public static JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
