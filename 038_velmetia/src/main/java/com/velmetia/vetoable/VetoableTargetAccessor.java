/*
 * Fires vetoable change events through a VetoableChangeSupport that each subclass gets from a
 * target object, by reading a reflected field or by calling a reflected no-argument method.
 * vetoableChange looks up the support and passes the event on, so a PropertyVetoException from its
 * listeners reaches the caller, while firePropertyChange does nothing.
 */
package com.velmetia.vetoable;

import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class VetoableTargetAccessor<T> implements Adapter<T> {
	protected abstract VetoableChangeSupport resolveSupport(T target);

	@Override
	public void vetoableChange(T target, PropertyChangeEvent evt) throws PropertyVetoException {
		resolveSupport(target).fireVetoableChange(evt);
	}

	@Override
	public void firePropertyChange(T target, PropertyChangeEvent evt) {
	}

	public static final class FieldAccessor<T> extends VetoableTargetAccessor<T> {
		private final Field field;

		public FieldAccessor(Field field) {
			this.field = field;
		}

		protected VetoableChangeSupport resolveSupport(T target) {
			try {
				return (VetoableChangeSupport) field.get(target);
			} catch (IllegalAccessException e) {
				throw new UnsupportedOperationException(e);
			}
		}
	}

	public static final class MethodAccessor<T> extends VetoableTargetAccessor<T> {
		private final Method method;

		public MethodAccessor(Method method) {
			this.method = method;
		}

		protected VetoableChangeSupport resolveSupport(T target) {
			try {
				return (VetoableChangeSupport) method.invoke(target);
			} catch (InvocationTargetException e) {
				// The getter's own exception is unwrapped: a RuntimeException is rethrown as it
				// is, and anything else is wrapped in a RuntimeException, because resolveSupport
				// declares no checked exceptions.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new UnsupportedOperationException(e);
			}
		}
	}

}
