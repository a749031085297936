package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.changes.Adapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.NoSuchElementException;

/**
 * Utility class that fires vetoable and property change events for property links
 * and keeps the model's {@code Binder} up to date
 */
public final class PropertyChanges
{
  /**
   * Only static methods are used; the constructor throws so no instance can be created.
   */
  private PropertyChanges()
  {
    throw new UnsupportedOperationException();
  }
  /**
   * Prepares a change of a property link to {@code newValue} if {@code newValue} differs from {@code oldValue}<br>
   * This function performs the following functions:<ol>
   * <li>Creates a {@code PropertyChangeEvent} instance</li>
   * <li>Invokes {@code Adapter#vetoableChange(Object,PropertyChangeEvent)}</li>
   * <li>Invokes {@code Binder#beforeDetach(Object,Object,String)} and {@code Binder#beforeAttach(Object,Object,String)}</li>
   * </ol>
   * @param source The property link's "Source"
   * @param model The {@code Bindable} object containing property links
   * @param oldValue The property link's previous value
   * @param newValue The new desired value of the property link
   * @param <Source> The {@code Source} type
   * @param <Target> The {@code Target} type
   * @return {@code true} If {@code newValue} differs from {@code oldValue}, {@code false} otherwise
   * @throws IllegalArgumentException If the change is vetoed
   */
  public static <Source,Target> boolean setIfDifferent ( final Source source , final Bindable <Source,Target> model , final Target oldValue , final Target newValue )
  {
    // Equality is by equals, and null only counts as equal to null. Old null and new null return
    // false and fire nothing. Old non-null and new null counts as a change.
    if ( ( newValue != null && !newValue.equals(oldValue) ) || ( newValue == null && oldValue != null ) )
    {
    // Signal potential listeners using Adapter if present
      final Adapter listener = model.getFilter();
      final String name = model.getName();
      // The veto runs before the binder update, so a vetoed change leaves the binder untouched and
      // the caller sees IllegalArgumentException.
      if ( listener != null )
      {
        try
        {
          listener.vetoableChange(source,new PropertyChangeEvent(source,name,oldValue,newValue));
        } catch ( final PropertyVetoException vex ) {
          throw new IllegalArgumentException(vex.getMessage(),vex);
        }
      }
    // Event was not vetoed, update Binder if present
      final Binder binder = model.getReverse();
      // The old value gets beforeDetach and the new one beforeAttach; notifyChange does the matching
      // detach and attach.
      if ( binder != null )
      {
        if ( oldValue != null )
          binder.beforeDetach(oldValue,source,name);
        if ( newValue != null )
          binder.beforeAttach(newValue,source,name);
      }
      return true;
    }
    return false;
  }
  /**
   * Finalizes a change: detaches {@code oldValue} and attaches {@code newValue} in the {@code Binder}, then notifies listeners
   * @param source The property link's {@code Source}
   * @param model The {@code Bindable} instance containing the property link
   * @param oldValue The previous value in the property link
   * @param newValue The new value for the property link
   * @param <Source> The source type of the property link
   * @param <Target> The property target type
   */
  public static <Source,Target> void notifyChange ( final Source source , final Bindable <Source,Target> model , final Target oldValue , final Target newValue )
  {
    // This fires unconditionally; callers decide whether anything changed, for example from the
    // result of setIfDifferent.
    final Binder binder = model.getReverse();
    final String name = model.getName();
    if ( binder != null )
    {
      if ( oldValue != null )
        binder.detach(oldValue,source,name);
      if ( newValue != null )
        binder.attach(newValue,source,name);
    }
    // Listeners are notified only after the binder has been updated.
    final Adapter filter = model.getFilter();
  // Signal PropertyChangeListener
    if ( filter != null )
      filter.firePropertyChange(source,new PropertyChangeEvent(source,name,oldValue,newValue));
  }
  /**
   * If {@code newValue} differs from {@code oldValue}, detaches {@code oldValue} in the {@code Binder} and notifies listeners
   * @param source The property link's {@code Source}
   * @param model The {@code Bindable} instance containing the property link
   * @param oldValue The previous value in the property link
   * @param newValue The new value for the property link
   * @param <Source> The source type of the property link
   * @param <Target> The property target type
   */
  public static <Source,Target> void notifyChangeIfDifferent ( final Source source , final Bindable <Source,Target> model , final Target oldValue , final Target newValue )
  {
    // newValue must be non-null, because equals is called on it. Only the old value is detached;
    // newValue is not attached.
    if ( !newValue.equals(oldValue) )
    {
      final Binder binder = model.getReverse();
      final String name = model.getName();
      if ( binder != null && oldValue != null )
        binder.detach(oldValue,source,name);
      final Adapter filter = model.getFilter();
    // Signal PropertyChangeListener
      if ( filter != null )
        filter.firePropertyChange(source,new PropertyChangeEvent(source,name,oldValue,newValue));
    }
  }
  /**
   * If {@code newValue} differs from {@code oldValue}, fires a vetoable change event and updates the {@code Binder} for {@code oldValue}
   * @param source The property link's {@code Source}
   * @param model The {@code Bindable} instance containing the property link
   * @param oldValue The previous value in the property link
   * @param newValue The new value for the property link
   * @param <Source> The source type of the property link
   * @param <Target> The property target type
   */
  public static <Source,Target> void updateWithVeto ( final Source source , final Bindable <Source,Target> model , final Target oldValue , final Target newValue )
  {
    // newValue must be non-null. After the veto only the old value gets a binder beforeDetach;
    // newValue gets no beforeAttach.
    if ( !newValue.equals(oldValue) )
    {
      final Adapter listener = model.getFilter();
      final String name = model.getName();
      if ( listener != null )
      {
        try
        {
          listener.vetoableChange(source,new PropertyChangeEvent(source,name,oldValue,newValue));
        } catch ( final PropertyVetoException vex ) {
          throw new IllegalArgumentException(vex.getMessage(),vex);
        }
      }
      final Binder binder = model.getReverse();
      if ( oldValue != null && binder != null )
        binder.beforeDetach(oldValue,source,name);
    }
  }
  /**
   * Fires a vetoable change event for removing {@code oldValue}; {@code newValue} must equal {@code oldValue}
   * @param source The property link's {@code Source}
   * @param model The {@code Bindable} instance containing the property link
   * @param oldValue The previous value in the property link
   * @param newValue The new value for the property link
   * @param <Source> The source type of the property link
   * @param <Target> The property target type
   */
  public static <Source,Target> void removeWithVeto ( final Source source , final Bindable <Source,Target> model , final Target oldValue , final Target newValue )
  {
    // newValue only has to match; the event always describes a change from oldValue to null.
    if ( !newValue.equals(oldValue) )
      throw new NoSuchElementException();
    final Adapter listener = model.getFilter();
    if ( listener != null )
    {
      try
      {
        listener.vetoableChange(source,new PropertyChangeEvent(source,model.getName(),oldValue,null));
      } catch ( final PropertyVetoException vex ) {
        throw new IllegalArgumentException(vex.getMessage(),vex);
      }
    }
  }
  /**
   * Notifies listeners of the removal of {@code oldValue}; {@code newValue} must equal {@code oldValue}
   * @param source The property link's {@code Source}
   * @param model The {@code Bindable} instance containing the property link
   * @param oldValue The previous value in the property link
   * @param newValue The new value for the property link
   * @param <Source> The source type of the property link
   * @param <Target> The property target type
   */
  public static <Source,Target> void removeNotify ( final Source source , final Bindable <Source,Target> model , final Target oldValue , final Target newValue )
  {
    // newValue only has to match. The binder is not touched; only listeners are told that oldValue
    // went to null.
    if ( !newValue.equals(oldValue) )
      throw new NoSuchElementException();
    final Adapter listener = model.getFilter();
    if ( listener != null )
      listener.firePropertyChange(source,new PropertyChangeEvent(source,model.getName(),oldValue,null));
  }
}
