/*
 * Adds a reverse Bindable to a typed binding, taken from the constructor or created through
 * createReverse on the first call to getReverseBinding.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.changes.Adapter;

public abstract class BaseReversibleBinding<Source, Target>
  extends AbstractTypedBinding<Source, Target>
{
  private Bindable<Target, Source> reverseBinding;

  public BaseReversibleBinding(String name, Adapter<? super Source> filter)
  {
    super(name, filter);
  }

  /**
   * Constructors without a cache argument leave the cache to AbstractBinding's default
   * DelegatingBinding.
   */
  public BaseReversibleBinding(String name, Adapter<? super Source> filter, Bindable<Target, Source> reverse)
  {
    super(name, filter);
    this.reverseBinding = reverse;
  }

  public BaseReversibleBinding(String name, Adapter<? super Source> filter, Binder<Source, Target> cache)
  {
    super(name, filter, cache);
  }

  public BaseReversibleBinding(String name, Adapter<? super Source> filter, Binder<Source, Target> cache, Bindable<Target, Source> reverse)
  {
    super(name, filter, cache);
    this.reverseBinding = reverse;
  }


  @Override
  public Bindable<Target, Source> getReverseBinding()
  {
    Bindable<Target, Source> result;

    if (reverseBinding != null)
    {
      result = reverseBinding;
    }
    else
    {
      reverseBinding = result = createReverse();
    }

    return result;
  }

  /**
   * The default throws and leaves reverseBinding null. A binding built without a reverse must
   * override this, or every call to getReverseBinding, and so to getReverse, throws.
   */
  protected Bindable<Target, Source> createReverse()
  {
    throw new UnsupportedOperationException();
  }
}
