package com.pelvalin.newadi;

/**
 * Returns a class name, not a Class, so loading is up to the caller.
 */
public interface TypeResolver {
  /**
   * For given type code, returns name of class capable of handling the type
   */
  String resolveType(int type) throws ResourceException;
}
