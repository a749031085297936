/*
 * Reads and writes a field of a parent object; either may be unsupported.
 */
package com.velmetia.features;

public interface SimpleFieldHandler extends QualifiedFieldHandler {
  public Object get(Object parent, Object field)
      throws UnsupportedOperationException;

  public void setField(Object parent, Object field, Object value) throws UnsupportedOperationException;
}
