/*
 * Answers separately, for each field and each class, whether it should be skipped.
 */
package com.google.iasgson;

public interface ExclusionStrategy {

  public boolean shouldSkipField(FieldAttributes field);

  public boolean shouldSkipClass(Class<?> clazz);
}
