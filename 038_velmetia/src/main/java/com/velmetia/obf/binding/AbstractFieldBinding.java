/*
 * Binder that stores a single value in a host through the subclass's get and set, and hands each
 * change to PropertyChanges together with the owning binding. Attach and detach read the current
 * value before writing, so both the old and the new value can be passed on. The beforeAttach and
 * beforeDetach methods only read and pass the pair to the veto methods, leaving the host
 * unchanged.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.observable.PropertyChanges;

import java.util.NoSuchElementException;

public abstract class AbstractFieldBinding<Target, Source>
  implements Binder<Target, Source>
{
  protected final Bindable<Target, Source> binding;

  public AbstractFieldBinding(Bindable<Target, Source> binding)
  {this.binding = binding;}

  protected abstract Source get(Target host);

  protected abstract void set(Target host, Source value);

  @Override
  public void attach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {

    Source oldValue = get(host);
    set(host, value);

    PropertyChanges.notifyChangeIfDifferent(host, binding, oldValue, value);
  }

  @Override
  public void detach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    Source oldValue = get(host);

    // The check compares identity, so detaching an equal but distinct instance from the one stored
    // throws NoSuchElementException before the field is set to null.
    if (oldValue != value) throw new NoSuchElementException();
    set(host, null);

    PropertyChanges.removeNotify(host, binding, oldValue, value);
  }

  @Override
  public void beforeAttach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    Source oldValue = get(host);
    PropertyChanges.updateWithVeto(host, binding, oldValue, value);
  }

  @Override
  public void beforeDetach(Target host, Source value, String propertyName)
    throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException
  {
    Source oldValue = get(host);
    PropertyChanges.removeWithVeto(host, binding, oldValue, value);
  }
}
