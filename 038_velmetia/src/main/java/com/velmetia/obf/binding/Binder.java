/*
 * Contract of four operations on a host, a value and a property name. Each may refuse with one of
 * the listed unchecked exceptions, as NoOpBinder does for attach and detach.
 */
package com.velmetia.obf.binding;

public interface Binder<Target, Value>
{
  void attach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException;

  void detach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException;

  void beforeAttach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException;

  void beforeDetach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException;
}
