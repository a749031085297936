/*
 * Binder that accepts the before calls but refuses the calls that change anything. It is the base
 * of UnsupportedBinder, which overrides all four methods.
 */
package com.velmetia.obf.binding;

/**
 * attach and detach throw UnsupportedOperationException, while beforeAttach and beforeDetach do nothing.
 */
public class NoOpBinder<Target, Value>
  implements Binder<Target, Value>
{

  @Override
  public void attach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The empty body means beforeAttach returns normally for any arguments, even a null host or
   * value, while attach with the same arguments throws.
   */
  @Override
  public void beforeAttach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
  }

  @Override
  public void beforeDetach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
  }

  @Override
  public void detach(Target host, Value value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    throw new UnsupportedOperationException();
  }
}
