/*
 * Forwards vetoable change events to a bean's VetoableChangeSupport, which is looked up by
 * reflection, through either a no-argument method or a field. Property-change notifications are
 * dropped, so only veto listeners hear events passed here.
 */
package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class VetoableSupportAccessor<T> implements Adapter<T> {

    /**
     * Called on every event with no caching, so each event uses whatever support object the bean
     * holds at that moment.
     */
    protected abstract VetoableChangeSupport getChangeSupport(T bean);

    @Override
    public void vetoableChange(T bean, PropertyChangeEvent evt) throws PropertyVetoException {
        // A PropertyVetoException from a listener propagates to the caller.
        getChangeSupport(bean).fireVetoableChange(evt);
    }

    @Override
    public void firePropertyChange(T bean, PropertyChangeEvent evt) {
        // do nothing
    }

    public final static class MethodSupportAccessor<T> extends VetoableSupportAccessor<T> {

        private final Method supportMethod;

        public MethodSupportAccessor(Method supportMethod) {
            this.supportMethod = supportMethod;
        }

        @Override
        protected VetoableChangeSupport getChangeSupport(T bean) {
            try {
                return (VetoableChangeSupport)supportMethod.invoke(bean);
            } catch (InvocationTargetException ex) {
                final Throwable cause = ex.getCause();
                // Runtime failures inside the accessor method are rethrown unchanged, and checked
                // ones are wrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException ex) {
                // Occurs when the member is inaccessible, for example non-public and not made
                // accessible.
                throw new UnsupportedOperationException(ex);
            }
        }
    }

    public final static class FieldSupportAccessor<T> extends VetoableSupportAccessor<T> {

        private final Field supportField;

        public FieldSupportAccessor(Field supportField) {
            this.supportField = supportField;
        }

        @Override
        protected VetoableChangeSupport getChangeSupport(T bean) {
            try {
                // The cast fails with ClassCastException if the field holds another type.
                return (VetoableChangeSupport)supportField.get(bean);
            } catch (IllegalAccessException ex) {
                throw new UnsupportedOperationException(ex);
            }
        }
    }
}
