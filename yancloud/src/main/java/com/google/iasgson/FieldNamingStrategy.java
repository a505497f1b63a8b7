/*
 * Turns a reflected field into the name string used for it.
 */
package com.google.iasgson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
  public String translateName(Field f);
}
