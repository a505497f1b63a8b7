/*
 * Supplies an instance of T for the requested type.
 */
package com.google.iasgson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
  public T createInstance(Type type);
}
