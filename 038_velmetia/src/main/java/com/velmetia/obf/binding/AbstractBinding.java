/*
 * Base for bindings that hold a name, a filter and a binder cache, and turn a source object into a
 * link through the subclass's createLink. The default cache is a DelegatingBinding over this
 * object, so binder calls open a new link for the host. A subclass that passes a null cache
 * instead must override createCache, which getCache calls on first use and whose result it then
 * keeps.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.Linkage;
import com.velmetia.obf.changes.Adapter;

/**
 * Base class for Binding instances to perform management of internal binder instances.
 *
 * @param <Source> Source type of the binding
 * @param <Target> Target type of the binding
 */
public abstract class AbstractBinding<Source, Target>
  implements LinkedBinding<Source, Target>
{
  private final String name;
  private final Adapter<? super Source> filter;
  private Binder<Source, Target> cache;

  public AbstractBinding(String name, Adapter<? super Source> filter)
  {
    this.name = name;
    this.filter = filter;
    // Each attach, detach or before call on this cache calls createLink(host) again.
    cache = new DelegatingBinding<>(this);
  }

  public AbstractBinding(String name, Adapter<? super Source> filter, Binder<Source, Target> cache)
  {
    this.name = name;
    this.filter = filter;
    this.cache = cache;
  }

  @Override
  public abstract LinkWriter<Source, ?, Target> createLink(Source source);

  @Override
  public abstract Binder<Target, Source> getReverse();

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public Binder<Source, Target> getCache()
  {
    Binder<Source, Target> result;

    if (cache != null)
    {
      result = cache;
    }
    else
    {
      cache = result = createCache();
    }

    return result;
  }

  /**
   * The default throws and cache stays null, so every later getCache call throws again.
   */
  protected Binder<Source, Target> createCache()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Adapter<? super Source> getFilter()
  {
    return filter;
  }

  @Override
  public Linkage linkFor(Object source)
  {
    return createLink((Source) source);
  }

}
