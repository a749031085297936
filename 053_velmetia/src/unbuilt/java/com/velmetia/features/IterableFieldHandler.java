/*
 * Declares list-style field access: iterating a populated list at an index, setting a field value
 * and counting entries, each possibly unsupported.
 */
package com.velmetia.features;

import java.util.Iterator;

public interface IterableFieldHandler extends QualifiedFieldHandler {

  public Iterator getIterator(Object populatedList, Object index)
      throws UnsupportedOperationException;

  public void setListField(Object list, Object field, Object value) throws UnsupportedOperationException;

  public int getCount(Object populatedList, Object index) throws UnsupportedOperationException;
}
