/*
 * Binding that reaches its reverse binder through a reverse Bindable and gives subclasses cast
 * helpers that turn a link, collection or map back into its LinkWriter.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.Linkage;
import com.velmetia.obf.changes.Adapter;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractTypedBinding<Source, Target>
  extends AbstractBinding<Source, Target>
  implements ReverseBinding<Source, Target>
{


  public AbstractTypedBinding(String name, Adapter<? super Source> filter)
  {
    super(name, filter);
  }

  public AbstractTypedBinding(String name, Adapter<? super Source> filter, Binder<Source, Target> cache)
  {
    super(name, filter, cache);
  }

  @Override
  public Binder<Target, Source> getReverse()
  {
    // The reverse binder is whatever the reverse binding's getCache returns, so that binding's
    // rules for creating its cache apply here.
    return getReverseBinding().getCache();
  }

  @Override
  public abstract Bindable<Target, Source> getReverseBinding();

  @Override
  public abstract LinkWriter<Source, ?, Target> createLink(Source source);


  protected static <S, T> LinkWriter<S, ?, T> cast(Linkage<S, ?, T> linkage)
  {
    return (LinkWriter<S, ?, T>) linkage;
  }

  /**
   * The source argument is not used at run time; it only fixes S for type inference.
   */
  protected static <S, T> LinkWriter<S, ?, T> cast(S source, Linkage<S, ?, T> linkage)
  {
    return (LinkWriter<S, ?, T>) linkage;
  }

  /**
   * Casts the collection to its link writer, throwing {@link IllegalArgumentException} if it belongs to another source.
   */
  protected static <S, T> LinkWriter<S, ?, T> cast(S source, Collection<T> collection)
  {
    // A collection that does not implement LinkWriter fails here with ClassCastException. The
    // identity check then rejects a writer whose getSource is a different instance, even one equal
    // to source.
    LinkWriter<S, ?, T> c = (LinkWriter<S, ?, T>) collection;
    if (c.getSource() != source) throw new IllegalArgumentException();
    return c;
  }

  protected static <S, T> LinkWriter<S, ?, T> cast(S source, Map<?, T> map)
  {
    LinkWriter<S, ?, T> c = (LinkWriter<S, ?, T>) map;
    if (c.getSource() != source) throw new IllegalArgumentException();
    return c;
  }

  @Override
  public Linkage linkFor(Object source)
  {
    return createLink((Source) source);
  }
}
