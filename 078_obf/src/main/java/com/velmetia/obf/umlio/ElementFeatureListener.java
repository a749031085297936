/*
 * Keeps one listener on a named feature of an element and on whatever object that feature
 * currently holds, so that changes to the held object reach a handler. An event from the element
 * about this feature moves the registration from the old value to the new one. An event from the
 * current value calls the handler with the adapter. The static attach, detach and find methods
 * keep at most one such listener per handler, element and feature name in the adapter's own
 * listener list.
 */
package com.velmetia.obf.umlio;

import com.velmetia.features.ClassHandler;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.notify.Notification;

/**
 * Listens to a feature of an element and to the object currently held in that
 * feature. A listener is identified by its {@link Handler}, the
 * {@link VisualElementAdapter} and the feature name.
 */
public final class ElementFeatureListener implements PropertyChangeListener {

   final Handler handler;
   final VisualElementAdapter elementHandle;
   final String featureName;
   /**
    * This is the object currently listened to; it is replaced whenever the element's feature is
    * set to a different object.
    */
   Object target;
   final ClassHandler notifier;

   ElementFeatureListener(final Handler handler, VisualElementAdapter elementHandle, Object target, String featureName) {
      this.handler = handler;
      this.elementHandle = elementHandle;
      this.featureName = featureName;
      this.target = target;
      try {
         // The notifier is looked up once from the element handler's field for this feature; if no
         // such field exists, the NoSuchFieldException is rethrown unchecked and no listener is
         // created.
         this.notifier = elementHandle.getContext().getElementHandler().getField(featureName).getType();
      } catch (NoSuchFieldException e) {
         throw new RuntimeException(e);
      }
      attachListener();
   }

   @Override
   public void propertyChange(PropertyChangeEvent e) {
      // Once the adapter has been removed, the next event only unregisters this listener from its
      // target and the handler is not called.
      if (elementHandle.isRemoved()) {
         detachListener();
      } else {
         // Events whose propagation id equals the REMOVING_ADAPTER notification constant are
         // ignored.
         if (Integer.valueOf(Notification.REMOVING_ADAPTER).equals(e.getPropagationId())) {
            return;
         }
         if (e.getSource() == elementHandle.getElement()) {
            if (featureName.equals(e.getPropertyName())) {
               Object newValue = e.getNewValue();
               // Values are compared by identity, so reassigning the same object keeps the current
               // registration; the old target is detached before the swap so it stops notifying
               // this listener.
               if (newValue != target) {
                  detachListener();
                  this.target = newValue;
                  attachListener();
               }
            }
         } else {
            if (e.getSource() == target) {
               handler.apply(elementHandle);
            }
         }
      }
   }

   @SuppressWarnings("unchecked")
   void attachListener() {
      // A null target has nothing to listen to, so both attach and detach do nothing in that case.
      if (target != null) {
         notifier.addPropertyChangeListener(target, this);
      }
   }

   @SuppressWarnings("unchecked")
   void detachListener() {
      if (target != null) {
         notifier.removePropertyChangeListener(target, this);
      }
   }

   public static ElementFeatureListener attach(final Handler handler, VisualElementAdapter elementHandle, Object target, String featureName) {
      // If a matching listener already exists, it is returned unchanged and the given target is
      // not used.
      ElementFeatureListener result = find(handler, elementHandle, featureName);
      if (result == null) {
         result = new ElementFeatureListener(handler, elementHandle, target, featureName);
         elementHandle.addListener(result);
      }
      return result;
   }

   public static ElementFeatureListener detach(final Handler handler, VisualElementAdapter elementHandle, String featureName) {
      ElementFeatureListener result = find(handler, elementHandle, featureName);
      if (result != null) {
         // The listener is removed from both the adapter and its current target; the result is
         // null when nothing matched.
         elementHandle.removeListener(result);
         result.detachListener();
      }
      return result;
   }

   public static ElementFeatureListener find(final Handler handler, VisualElementAdapter elementHandle, String featureName) {
      ElementFeatureListener result = null;
      List<PropertyChangeListener> list = (List<PropertyChangeListener>) (List) elementHandle.getListeners();
      for (PropertyChangeListener pcl : list) {
         if (!(pcl instanceof ElementFeatureListener)) {
            continue;
         }
         ElementFeatureListener el = (ElementFeatureListener) pcl;
         // Handler and element are matched by identity and the feature name by equals; the first
         // match in list order is returned.
         if (el.handler == handler) {
            if (el.elementHandle.getElement() == elementHandle.getElement()) {
               if (Objects.equals(el.featureName, featureName)) {
                  result = el;
                  break;
               }
            }
         }
      }
      return result;
   }

}
