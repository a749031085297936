package com.velmetia.emf.util;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Adapter implementation that delegates
 * notification events to methods such as 
 * {@link #handleSet(Notification, Object, Object)}
 * 
 * 
 * @see Notification
 */
public class NotificationHandlerAdapter extends AdapterImpl {
    
    /**
     * Dispatches by event type. SET and UNSET are turned into remove/add calls, so subclasses that
     * override only handleAdd and handleRemove still see single-valued changes.
     */
    public void notifyChanged(Notification msg) {
        switch (msg.getEventType()) {
        default: handleOtherChange(msg);
        break;
        case Notification.SET: handleSet(msg, msg.getOldValue(), msg.getNewValue());  
        break;
        case Notification.ADD: handleAdd(msg, msg.getNewValue());
        break;
        case Notification.ADD_MANY: 
        case Notification.REMOVE_MANY: 
            // Either side may be absent, and each side is handled only when present. Removals are
            // always reported before additions.
            Collection<?> oldCol = (Collection<?>) msg.getOldValue();
            // for REMOVE_MANY the new value holds the removed positions, not a collection
            Collection<?> newCol = msg.getNewValue() instanceof Collection ? (Collection<?>) msg.getNewValue() : null;
            if (oldCol != null) {
                handleRemoveAll(msg, oldCol);
            }
            if (newCol != null) {
            handleAddAll(msg,newCol );
            }
        break;
        case Notification.UNSET: handleUnset(msg, msg.getOldValue());
        break;
        case Notification.REMOVE: handleRemove(msg, msg.getOldValue());
        break;
        case Notification.REMOVING_ADAPTER: handleRemovingAdjustment(msg, msg.getOldValue());
        break;
        // The old value is the element's former index and position is its new index.
        case Notification.MOVE: handleMove(msg, ((Integer) msg.getOldValue()).intValue(), msg.getPosition(), msg.getNewValue());
        break;
        case Notification.RESOLVE: handleResolve(msg, msg.getOldValue(), msg.getNewValue());
        }
    }

    
    protected void handleResolve(Notification msg, Object oldValue, Object newValue) {
        
    }


    protected void handleMove(Notification msg,
            int oldIntValue, int position, Object newValue) {
        
    }


    protected void handleRemovingAdjustment(Notification msg,
            Object oldValue) {
        
    }


    protected void handleSet(Notification msg, Object oldValue, Object newValue) {
        // Touch notifications report no real change, so they are dropped here and handlers never
        // get a remove and add of the same value.
        if (!msg.isTouch()) {
            // remove old value first, then add the new one
            if (oldValue != null) {
                handleRemove(msg, oldValue);
            }
            if (newValue != null) {
                handleAdd(msg, newValue);
            }
        }        
    }


    protected void handleUnset(Notification msg, Object oldValue) {
        // Only single-valued features map to a removal. Unsetting a many-valued feature reaches no
        // handler by default.
        if (oldValue != null && !msg.isTouch()) {
            Object feature = msg.getFeature();
            if (feature instanceof EStructuralFeature && !((EStructuralFeature) feature).isMany()) {
                handleRemove(msg, oldValue);
            }
        }        
    }

    protected void handleOtherChange(Notification msg) {
        
    }
    /**
     * @param msg the notification that reported the added values
     * @param col the added values
     */
    protected void handleAddAll(Notification msg, Collection<?> col) {
        Iterator<?> iter = col.iterator();
        while (iter.hasNext()) {
            Object v = iter.next();
            handleAdd(msg, v);
        }
    }

    protected void handleAdd(Notification msg, Object newValue) {
        
    }


    /**
     * @param msg the notification that reported the removed values
     * @param oldCol the removed values
     */
    protected void handleRemoveAll(Notification msg, Collection<?> oldCol) {
        Iterator<?> iter = oldCol.iterator();
        while (iter.hasNext()) {
            Object v = iter.next();
            handleRemove(msg, v);
        }
    }


    protected void handleRemove(Notification msg, Object oldValue) {
        
        
    }
}
