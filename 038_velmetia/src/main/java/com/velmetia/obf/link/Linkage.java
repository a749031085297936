package com.velmetia.obf.link;

import com.velmetia.obf.binding.Bindable;

import java.util.Iterator;

/**
 * Named link collection owned by a source host. A Handle identifies one link, and targetOf gives
 * the target T it points to.
 */
public interface Linkage<Host, Handle, T>
  extends Iterable<T>
{
  /**
   * Owning {@link Bindable} instance for this collection
   *
   * @return the binder for this link collection
   */
  Bindable<Host, T> getBinding();

  /**
   * Name of this link collection
   *
   * @return the name of this collection
   */
  String getName();

  /**
   * The instance for which this collection is created
   *
   * @return the instance which owns this collection
   */
  Host getSource();

  /**
   * Checks by handle, while containsTarget checks by target value.
   */
  boolean containsLink(Handle link);

  boolean containsTarget(T value);

  @Override
  Iterator<T> iterator();

  /**
   * Iterates handles, whereas iterator() yields the targets.
   */
  Iterator<Handle> linkIterator();

  int linkCount();

  Handle addLink(Handle link) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException;

  Handle removeLink(Handle link) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException;

  T targetOf(Handle link);
}
