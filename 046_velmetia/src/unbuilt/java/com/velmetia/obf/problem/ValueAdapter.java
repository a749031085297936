/*
 * EMF adapter that holds one value built by createValue and claims to adapt only the exact class
 * returned by getAdapterType.
 */
package com.velmetia.obf.problem;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

public abstract class ValueAdapter<T> extends AdapterImpl {

    protected abstract Class<T> getAdapterType();
    
    protected abstract T createValue();
    
    /**
     * This initializer runs before any subclass constructor body, so createValue must not read
     * subclass fields.
     */
    private final T value = createValue();

    @Override
    public void notifyChanged(Notification msg) {
        // detach from the target once feature 4 is switched off
        if (msg.getFeatureID(null) == 4 && ! msg.getNewBooleanValue()) {
            getTarget().eAdapters().remove(this);
        }
    }

    @Override
    public boolean isAdapterForType(Object type) {
        // The identity test means subclasses of the adapter type do not match.
        if (type == getAdapterType()) {
            return true;
        } else {
            return false;
        }
    }
    
    public T getValue() {
        return value;
    }
    
}
