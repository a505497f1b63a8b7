/*
 * Builds an object of type T each time construct is called, taking no arguments.
 */
package com.google.iasgson.internal;

public interface ObjectConstructor<T> {

    public T construct();
}
