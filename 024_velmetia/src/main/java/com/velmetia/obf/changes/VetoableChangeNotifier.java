package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeListenerProxy;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * VetoableChangeNotifier notifies attached vetoable change listeners about a property change in the source bean.
 *
 */

public class VetoableChangeNotifier extends VetoableChangeSupport
{

   private static final long serialVersionUID = -7756743382930300932L;

   /**
    * the coupled source bean
    */
   protected final Object source;

   /**
    * list of VetoableChangeListeners listening for any property change
    */
   protected transient ArrayList<VetoableChangeListener> listeners;

   /**
    * table of subchangers (one changer per property, maps property name->VetoableChangeSupport)
    */
   protected Map<String, VetoableChangeSupport> children;

   /**
    * Creates an instance coupled to source.
    */
   public VetoableChangeNotifier(Object source)
   {
      // The overrides below keep listeners in listeners and children rather than in the base
      // class's storage.
      super(source);
      this.source = source; //  bean that is observed by this class
   }

   /**
    * Create a new VetoableChangeSupport for a single property.
    */
   protected VetoableChangeSupport createChildSupport()
   {
      // Each per-property child is a VetoableChangeNotifier on the same source, so it applies the
      // same equality skip when an event is forwarded to it.
      return new VetoableChangeNotifier(source);
   }

   /**
    * Add a VetoableChangeListener to the listener list. The listener is registered for all properties.
    *
    * @param listener The VetoableChangeListener to be added
    */
   public void addVetoableChangeListener(VetoableChangeListener listener)
   {
      if (listener == null)
      {
         return;
      }
      // A proxy is unwrapped into a named registration, so it later appears under children, not in
      // listeners.
      if (listener instanceof VetoableChangeListenerProxy)
      {
         VetoableChangeListenerProxy proxy = (VetoableChangeListenerProxy) listener;
         // Call two argument add method.
         addVetoableChangeListener(proxy.getPropertyName(), proxy.getListener());
      }
      else
      {
         if (listeners == null)
         {
            listeners = new ArrayList<VetoableChangeListener>();
         }
         // Duplicates are allowed. A listener added twice is notified twice and must be removed
         // twice, since remove takes the first occurrence.
         listeners.add(listener);
      }
   }

   /**
    * Remove a VetoableChangeListener from the listener list. This removes a VetoableChangeListener that was registered for all properties.
    *
    * @param listener The VetoableChangeListener to be removed
    */
   public void removeVetoableChangeListener(VetoableChangeListener listener)
   {
      if (listener == null)
      {
         return;
      }
      if (listener instanceof VetoableChangeListenerProxy)
      {
         VetoableChangeListenerProxy proxy = (VetoableChangeListenerProxy) listener;
         // Call two argument remove method.
         removeVetoableChangeListener(proxy.getPropertyName(), proxy.getListener());
      }
      else
      {
         if (listeners == null)
         {
            return;
         }
         listeners.remove(listener);
      }
   }

   /**
    * General listeners come first, then named ones wrapped in proxies, with properties in
    * first-registration order. Adding these back recreates the same registrations.
    */
   public VetoableChangeListener[] getVetoableChangeListeners()
   {
      List<VetoableChangeListener> list = new ArrayList<VetoableChangeListener>();
      if (listeners != null)
      {
         // enlist all single listeners for all properties
         list.addAll(listeners);
      }
      if (children != null)
      {
         // enlist all listeners for all distinct properties
         // represented as VetoableChangeListenerProxies
         for (String propertyName : children.keySet())
         {
            for (VetoableChangeListener listener : children.get(propertyName).getVetoableChangeListeners())
               list.add(new VetoableChangeListenerProxy(propertyName, listener));
         }
      }
      return list.toArray(new VetoableChangeListener[0]);
   }

   /**
    * Add a VetoableChangeListener for a specific property. The listener will be invoked only when a call on fireVetoableChange(propertyName, something) is invoked for the same propertyName. The same listener object may be added several times to the
    * listener list, for different <code>property</code> objects.
    *
    * @param propertyName The name of the property to listen on.
    * @param listener The VetoableChangeListener to be added
    */
   public void addVetoableChangeListener(String propertyName, VetoableChangeListener listener)
   {
      if (listener == null || propertyName == null)
      {
         return;
      }
      if (children == null)
      {
         children = new LinkedHashMap<String, VetoableChangeSupport>();
      }
      VetoableChangeSupport child = children.get(propertyName);
      if (child == null)
      {
         // Children are created lazily and never removed, even after their last listener goes.
         child = createChildSupport();
         children.put(propertyName, child);
      }
      child.addVetoableChangeListener(listener);
   }

   /**
    * Remove a VetoableChangeListener for a specific property.
    *
    * @param propertyName The name of the property that was listened on.
    * @param listener The VetoableChangeListener to be removed
    */
   public void removeVetoableChangeListener(String propertyName, VetoableChangeListener listener)
   {
      if (listener == null || propertyName == null)
         return;
      if (children == null)
         return;

      VetoableChangeSupport child = children.get(propertyName);
      if (child == null)
         return;

      child.removeVetoableChangeListener(listener);
   }

   /**
    * Returns an array of all the listeners which have been associated with the named property.
    *
    * @param propertyName The name of the property being listened to
    * @return all listeners registered for that property
    */
   public VetoableChangeListener[] getVetoableChangeListeners(String propertyName)
   {
      // Returns only listeners for this name; general listeners are not included.
      List<VetoableChangeListener> list = new ArrayList<VetoableChangeListener>();
      if (children != null && propertyName != null)
      {
         VetoableChangeSupport child = children.get(propertyName);
         if (child != null)
            list.addAll(Arrays.asList(child.getVetoableChangeListeners()));
      }
      return list.toArray(new VetoableChangeListener[0]);
   }

   /**
    * Report a change in the given property that may be vetoed by recipients The property is reported with the source and given old and new values.
    *
    * @param propertyName The programmatic name of the property that was changed.
    * @param oldValue The old value of the property.
    * @param newValue The new value of the property.
    */
   public void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException
   {
      // Skips building the event when nothing was ever registered. Structures that were created
      // but are now empty still take the full path.
      if (listeners == null && children == null)
         return;
      fireVetoableChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
   }

   /**
    * Report a change in an integer property that may be vetoed by recipients The property is reported with the source bean, the old and new integer values.
    *
    * @param propertyName The programmatic name of the property that was changed.
    * @param oldValue The old value of the property.
    * @param newValue The new value of the property.
    */
   public void fireVetoableChange(String propertyName, int oldValue, int newValue) throws PropertyVetoException
   {
      // Example: ("count", 3, 3) fires nothing, while ("count", 3, 4) fires with boxed Integers.
      if (oldValue == newValue)
      {
         return;
      }
      fireVetoableChange(propertyName, new Integer(oldValue), new Integer(newValue));
   }

   /**
    * Report a change in an boolean property that may be vetoed by recipients The property is reported with the source bean, the old and new boolean values.
    *
    * @param propertyName The programmatic name of the property that was changed.
    * @param oldValue The old value of the property.
    * @param newValue The new value of the property.
    */
   public void fireVetoableChange(String propertyName, boolean oldValue, boolean newValue) throws PropertyVetoException
   {
      if (oldValue == newValue)
      {
         return;
      }
      fireVetoableChange(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
   }

   /**
    * Fire an existing PropertyChangeEvent to any registered listeners. No event is fired if old and new are equal and non-null.
    *
    * @param evt The PropertyChangeEvent object to be fired.
    */
   public void fireVetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
   {
      Object oldValue;
      Object newValue;
      String propertyName;

      oldValue = evt.getOldValue();
      newValue = evt.getNewValue();
      propertyName = evt.getPropertyName();
      // Equal non-null values are skipped; when both values are null, the event is still
      // delivered.
      if (oldValue != null && newValue != null && oldValue.equals(newValue))
      {
         return;
      }

      List<VetoableChangeListener> listenersCopy = null;
      VetoableChangeSupport childSupport = null;

      if (listeners != null)
      {
         // Iterating a copy means listeners added or removed during delivery do not change who is
         // notified in this round.
         listenersCopy = (List<VetoableChangeListener>) listeners.clone();
      }
      if (children != null && propertyName != null)
      {
         childSupport = children.get(propertyName);
      }

      // General listeners are notified before property-specific ones. A PropertyVetoException from
      // any listener stops delivery to the rest, including the child, and those already notified
      // receive no revert event.
      if (listeners != null)
      {
         for (int i = 0; i < listenersCopy.size(); i++)
         {
            listenersCopy.get(i).vetoableChange(evt);
         }
      }

      if (childSupport != null)
      {
         childSupport.fireVetoableChange(evt);
      }
   }

   /**
    * Check if listeners have been registered for all properties or for the given property.
    *
    * @return true if at least one listener has been registered for all properties or for the given property.
    */
   public boolean hasListeners(String propertyName)
   {
      // Any general listener gives true regardless of propertyName; a null name checks only
      // general listeners.
      if (listeners != null && !listeners.isEmpty())
      {
         return true;
      }
      if (children != null && propertyName != null)
      {
         VetoableChangeSupport childSupport = children.get(propertyName);
         if (childSupport != null)
         {
            // Passing null asks the child only about its general list, which is where this class
            // stores named listeners.
            if (childSupport.hasListeners(null))
            {
               return true;
            }
         }
         else
         {
            return false;
         }
      }
      return false;
   }

}
