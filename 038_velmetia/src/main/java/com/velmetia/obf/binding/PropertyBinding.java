/*
 * Binding over a plain property that the subclass reads with get and writes with set. Both binder
 * paths end in those two methods: getCache builds a FieldBindingAdapter, and createLink wraps a
 * host in a BaseProperty whose reads and writes go straight to the host.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.Linkage;
import com.velmetia.obf.changes.Adapter;
import com.velmetia.obf.observable.BaseProperty;

/**
 *
 * @param <Source> Source type of the binding
 * @param <Target> Target type of the binding
 */
public abstract class PropertyBinding<Source, Target>
  extends BaseReversibleBinding<Source, Target>
{


  public PropertyBinding(String name, Adapter<? super Source> filter, Bindable<Target, Source> reverse)
  {
    super(name, filter, null, reverse);
  }


  public PropertyBinding(String name, Adapter<? super Source> filter)
  {
    // The cast picks the cache constructor over the reverse one, since a bare null would match
    // both. The null cache makes getCache call createCache.
    super(name, filter, (Binder<Source, Target>) null);
  }

  protected abstract Target get(Source host);

  protected abstract void set(Source host, Target value);

  @Override
  protected Binder<Source, Target> createCache()
  {
    return new FieldBindingAdapter();
  }

  @Override
  public LinkWriter<Source, ?, Target> createLink(Source source)
  {
    return new BaseProperty<Source, Target>(source, this)
    {

      @Override
      protected Target storeValue(Target value, Object link)
      {
        Target oldValue = getTarget();
        PropertyBinding.this.set(source, value);

        return oldValue;
      }

      @Override
      public Target getTarget()
      {
        return PropertyBinding.this.get(source);
      }
    };
  }

  @Override
  public Linkage linkFor(Object source)
  {
    return createLink((Source) source);
  }

  private final class FieldBindingAdapter
    extends AbstractFieldBinding<Source, Target>
  {
    FieldBindingAdapter()
    {
      super(PropertyBinding.this);
    }

    @Override
    protected Target get(Source host)
    {
      return PropertyBinding.this.get(host);
    }

    @Override
    protected void set(Source host, Target value)
    {
      PropertyBinding.this.set(host, value);
    }
  }
}
