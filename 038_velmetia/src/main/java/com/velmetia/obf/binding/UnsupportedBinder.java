/*
 * Shares one lazily created raw instance across all type arguments, since it holds no state of its
 * own.
 */
package com.velmetia.obf.binding;

/**
 * Binder that rejects all four operations, including beforeAttach and beforeDetach, which NoOpBinder accepts.
 */
@SuppressWarnings("unchecked")
public class UnsupportedBinder<Target, Source>
  extends NoOpBinder<Target, Source>
{
  private static UnsupportedBinder instance;

  /**
   * The raw instance is converted without a check, so one object serves every pair of type
   * arguments. The first call creates it and later calls return that same object.
   */
  public static <Source, Target> UnsupportedBinder<Source, Target> getInstance()
  {
    if (instance == null) instance = new UnsupportedBinder();
    return instance;
  }

  /**
   * Attach and detach repeat NoOpBinder's behaviour; only the two before methods change.
   */
  @Override
  public void attach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void detach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void beforeAttach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void beforeDetach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    throw new UnsupportedOperationException();
  }
}
