package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.TargetLink;
import com.velmetia.obf.changes.Adapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base class for link-like objects that act like property links.<br>
 * Subclasses only need to implement {@link #getTarget()} and {@link #storeValue(Target,Object)}.<br>
 * Filtering/change event propagation functionality is built on {@link #prepareChange(Target)}, {@link #commitChange(Target,Target,Object)},
 * {@link #fireVetoableChange(PropertyChangeEvent)}, and {@link #firePropertyChange(PropertyChangeEvent)}.
 * @param <Source> The source of the {@code BaseProperty}
 * @param <Target> The target of the {@code BaseProperty}
 */
public abstract class BaseProperty<Source,Target> implements TargetLink<Source,Target>,LinkWriter<Source,Target,Target>
{
  /**
   * {@link Bindable} instance used for acquiring filtering information
   */
  protected final Bindable<Source,Target> model;
  /**
   * Source object of the {@code BaseProperty}
   */
  protected final Source source;
  /**
   * Creates a {@code BaseProperty} instance<br>
   * Checks for {@code null} references to the {@code source} and {@code model} parameter are performed
   * @param source The {@code source}
   * @param model The {@code model}
   * @throws NullPointerException If {@code source} or {@code model} are {@code null}
   */
  public BaseProperty ( final Source source , final Bindable <Source,Target> model ) throws NullPointerException
  {
    // Every other method dereferences model and source without checking, so both are rejected here
    // before any field is set.
    if ( source == null || model == null )
      throw new NullPointerException();
    this.source = source;
    this.model = model;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public final Bindable <Source,Target> getBinding()
  {
    return model;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public final String getName()
  {
    return model.getName();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public final Source getSource()
  {
    return source;
  }
  /**
   * Utility function that invokes {@code Adapter#vetoableChange(Object, PropertyChangeEvent)} on the model's filter, if present.<br>
   * This function is invoked from {@code prepareChange} to allow for change cancellation.<br>
   * It is also invoked from {@link #beforeConnect(Target)} and {@link #beforeDisconnect(Target)}
   * @param evt The {@code PropertyChangeEvent} object that represents the change event
   * @throws PropertyVetoException If change is vetoed by the listener
   */
  protected final void fireVetoableChange ( final PropertyChangeEvent evt ) throws PropertyVetoException
  {
    // The filter is read from the model on each call, not cached; with no filter the event is
    // dropped and nothing can veto the change.
    final Adapter listener = model.getFilter();
    if ( listener != null )
      listener.vetoableChange(source,evt);
  }
  /**
   * Utility function that invokes {@code Adapter#firePropertyChange(Object, PropertyChangeEvent)} on the model's filter, if present.<br>
   * This function is invoked from {@code commitChange}, {@code connect} and {@code disconnect} to notify registered listeners of a successful change
   * @param evt The {@code PropertyChangeEvent} object that represents the change event
   */
  protected final void firePropertyChange ( final PropertyChangeEvent evt )
  {
    final Adapter listener = model.getFilter();
    if ( listener != null )
      listener.firePropertyChange(source,evt);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public abstract Target getTarget();
  /**
   * {@inheritDoc}
   */
  @Override
  public Target apply ( final Target target ) throws UnsupportedOperationException,IllegalArgumentException,ClassCastException,NullPointerException
  {
    // prepareChange runs before storeValue, so a veto (thrown as IllegalArgumentException) leaves
    // the stored value untouched. commitChange runs after, so listeners see the new value already
    // stored. If target is the same reference as the current value, state is null and no event
    // fires.
    final Object state = prepareChange(target);
    final Target previous = storeValue(target,state);
    commitChange(target,previous,state);
    return previous;
  }
  /**
   * Stores {@code target} as the new value of the property link
   * @param target The new value
   * @param state State information returned by {@link #prepareChange(Target)}, or {@code null}
   * @return The previous value
   */
  protected abstract Target storeValue ( final Target target , final Object state );
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsLink ( final Target target )
  {
    return containsTarget(target);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsTarget ( final Target target )
  {
    // Null is never reported as contained, even when no target is set; any other value is compared
    // with equals.
    return target == null ? false : target.equals(getTarget());
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public int linkCount()
  {
    // A property holds at most one link: 0 when the target is null, otherwise 1.
    return getTarget() == null ? 0 : 1;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Target targetOf ( final Target target )
  {
    return target;
  }
  // Unused marker object
  static final Object sentinel = new Object() {};
  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator <Target> iterator()
  {
    return new Iterator <Target>()
    {
      // -1: not yet checked, 0: empty, 1: element available, 2: element returned
      private byte state = -1;
      @Override
      public boolean hasNext()
      {
        switch ( state )
        {
          case -1:
            // The target is read once here and the answer is cached in state. Each assignment sets
            // state and yields true for 1 and false for 0.
            return getTarget() != null ? (state=1) != 0 : (state=0) != 0;
          case 1:
            return true;
        }
        return false;
      }
      @Override
      public Target next()
      {
        switch ( state )
        {
          // When an element is available this falls through into case 1.
          case -1:
            if ( !hasNext() )
              break;
          case 1:
            state = 2;
            // The target is read again. If it became null after hasNext reported an element, this
            // is reported as a concurrent change instead of returning null.
            final Target element = getTarget();
            if ( element == null )
              throw new ConcurrentModificationException();
            return element;
        }
        // States 0 and 2 end here: the property was empty, or its single element was already
        // returned.
        throw new NoSuchElementException();
      }
      @Override
      public void remove()
      {
        // Only allowed after next(); clearing goes through apply, so the veto and binder steps
        // run.
        if ( state != 2 )
          throw new IllegalStateException();
        BaseProperty.this.apply(null);
      }
    };
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Target addLink ( final Target target ) throws UnsupportedOperationException,IllegalArgumentException,ClassCastException,NullPointerException
  {
    // Null is rejected here, so clearing must go through apply(null) or removeLink.
    if ( target == null )
      throw new NullPointerException();
    return apply(target);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator <Target> linkIterator()
  {
    return iterator();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Target removeLink ( final Target target ) throws UnsupportedOperationException,IllegalArgumentException,ClassCastException,NullPointerException
  {
    if ( target == null )
      throw new NullPointerException();
    // The link is cleared only when target equals the current value; on a mismatch nothing is
    // vetoed or stored.
    if ( !target.equals(getTarget()) )
      throw new NoSuchElementException();
    return apply(null);
  }
  /**
   * Initializes information about the properties of {@code value}.<br>
   * If {@code value} is passed to {@link #storeValue(Target,Object)} without invoking this function for every "in transit" {@code value},<br>
   * property links can fail to fire property change events to registered listeners and/or cause link inconsistencies
   * @param value A {@code Target} that may be passed to {@code storeValue}
   * @return An object containing state information about {@code value}
   */
  protected Object prepareChange ( final Target value )
  {
  // Check current property links
    final Target current = getTarget();
    Object state = null;
    // Compared by reference, not equals: an equal but distinct object still goes through the veto
    // and counts as a change.
    if ( value != current  )
    {
    // Allocate a PropertyChangeEvent and describe current state
      final PropertyChangeEvent evt = createEvent(current,value);
      try
      {
      // Fire vetoable change event
        fireVetoableChange(evt);
      } catch ( final PropertyVetoException vex ) {
      // Change was vetoed, throw exception to signal cancellation
        throw new IllegalArgumentException(vex.getMessage(),vex);
      }
    // Event was not vetoed, update Binder if present
      final Binder binder = model.getReverse();
      // The binder is touched only after the veto passed, so a vetoed change leaves it unchanged.
      // The old value gets insert and the new one remove; commitChange later detaches and attaches
      // them.
      if ( binder != null )
      {
        if ( current != null )
          binder.beforeDetach(current,source,model.getName());
        if ( value != null )
          binder.beforeAttach(value,source,model.getName());
      }
    // Return the event as state information to the caller
      state = evt;
    }
    // Null means there is nothing to commit; commitChange skips all work for null.
    return state;
  }
  /**
   * Creates a {@code PropertyChangeEvent} linking {@code current} to {@code value}.
   * @param current The {@code current} property link
   * @param value The {@code value} to connect to
   * @return A {@code PropertyChangeEvent} instance describing a change from {@code current} to {@code value}
   */
  private PropertyChangeEvent createEvent ( final Target current , final Target value )
  {
    return new PropertyChangeEvent(source,model.getName(),current,value);
  }
  /**
   * Finalizes a change if {@code state} is not {@code null}.<br>
   * Will invoke {@code Binder#detach(Object,Object,String)} on the previous value and {@code Binder#attach(Object,Object,String)} on the new value<br>
   * If {@code state} is {@code null}, does nothing.<br>
   * @param value The {@code value} assigned to property link
   * @param previous The previous containing link
   * @param state Object used for state inside {@link #storeValue(Target,Object)}
   */
  protected void commitChange ( final Target value , final Target previous , final Object state )
  {
  // State information returned, change was not vetoed
    if ( state != null )
    {
    // Grab event from state
      final PropertyChangeEvent evt = (PropertyChangeEvent)state;
    // Update Binder if present
      final Binder binder = model.getReverse();
      // The cast above requires state to be the event prepareChange returned, so an override of
      // prepareChange must return one or null. The binder detaches and attaches before listeners
      // are notified.
      if ( binder != null )
      {
        if ( previous != null )
          binder.detach(previous,source,model.getName());
        if ( value != null )
          binder.attach(value,source,model.getName());
      }
    // Fire event to listeners
      firePropertyChange(evt);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void connect ( final Target target )
  {
    // Unlike apply, this fires no veto and passes null state to storeValue. target must be
    // non-null, because equals is called on it.
    final Object current = getTarget();
    if ( !target.equals(current) )
    {
      storeValue(target,null);
      final Binder binder = model.getReverse();
      if ( binder != null )
      {
        if ( current != null )
          binder.detach(current,source,model.getName());
      }
      // current was read before storeValue, so the event carries the value that was replaced.
      firePropertyChange(createEvent((Target)current,target));
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void beforeConnect ( final Target target )
  {
    // Only the veto and the binder insert for the current value run here; the stored value is not
    // changed. target must be non-null.
    final Object current = getTarget();
    if ( !target.equals(current) )
    {
    // Fire vetoable change event
      try
      {
        fireVetoableChange(createEvent((Target)current,target));
      } catch ( final PropertyVetoException vex ) {
        throw new IllegalArgumentException(vex.getMessage(),vex);
      }
    // Event was not vetoed, update Binder if present
      if ( current != null )
      {
        final Binder binder = model.getReverse();
        if ( binder != null )
          binder.beforeDetach(current,source,model.getName());
      }
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void beforeDisconnect ( final Target target )
  {
    // target must equal the current value. Then the filter is only asked whether clearing to null
    // is allowed; nothing is stored.
    final Object current = getTarget();
    if ( !target.equals(current) )
      throw new NoSuchElementException();
  // Fire vetoable change event
    try
    {
      fireVetoableChange(createEvent((Target)current,null));
    } catch ( final PropertyVetoException vex ) {
      throw new IllegalArgumentException(vex.getMessage(),vex);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void disconnect ( final Target target )
  {
    // target must be non-null and equal to the current value. The link is cleared without a veto.
    final Object current = getTarget();
    if ( !target.equals(current) )
      throw new NoSuchElementException();
  // Set current link to null and notify listeners
    storeValue(null,null);
    // current was read before storeValue, so the event reports the old value and null.
    firePropertyChange(createEvent((Target)current,null));
  }
}
