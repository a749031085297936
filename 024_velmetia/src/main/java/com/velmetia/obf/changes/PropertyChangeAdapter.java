/*
 * Base for adapters that fire a property change on an object by fetching its PropertyChangeSupport
 * through changeSupport and calling firePropertyChange on it with the given event; vetoableChange
 * does nothing here. The nested variants fetch that support reflectively, one by reading a field
 * and one by invoking a no-argument getter, as located by the field and getter strategies of
 * AdapterFactory.
 */
package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An adapter providing abstract functionality to handle {@link PropertyChangeSupport} objects.
 *
 * <p>Property changes are fired through the support returned by {@link #changeSupport(Object)}; vetoable changes are ignored.</p>
 *
 */
public abstract class PropertyChangeAdapter<T> implements Adapter<T> {

    public static final class FieldChangeAdapter<T> extends PropertyChangeAdapter<T> {

        private final Field field;

        public FieldChangeAdapter(final Field field) {
            this.field = field;
        }

        @Override
        protected PropertyChangeSupport changeSupport(T object) {
            try {
                // An access failure becomes UnsupportedOperationException; a null field value
                // makes firePropertyChange throw NullPointerException.
                return (PropertyChangeSupport) field.get(object);
            } catch (IllegalAccessException e) {
                throw new UnsupportedOperationException(e);
            }
        }
    }

    protected abstract PropertyChangeSupport changeSupport(T object);

    public void firePropertyChange(final T object, final PropertyChangeEvent evt) {
        changeSupport(object).firePropertyChange(evt);
    }

    /**
     * Left empty so no veto is raised; VetoableSupportAdapter overrides it.
     */
    public void vetoableChange(final T object, final PropertyChangeEvent evt) throws PropertyVetoException {
    }

    public static final class MethodChangeAdapter<T> extends PropertyChangeAdapter<T> {

        private final Method method;

        public MethodChangeAdapter(final Method method) {
            this.method = method;
        }

        @Override
        protected PropertyChangeSupport changeSupport(T object) {
            try {
                return (PropertyChangeSupport) method.invoke(object);
            } catch (InvocationTargetException e) {
                // Runtime exceptions from the getter pass through unchanged; checked ones are
                // wrapped in RuntimeException.
                final Throwable ex = e.getCause();
                if (ex instanceof RuntimeException) throw (RuntimeException) ex;
                throw new RuntimeException(ex);
            } catch (IllegalAccessException e) {
                throw new UnsupportedOperationException(e);
            }
        }
    }
}
