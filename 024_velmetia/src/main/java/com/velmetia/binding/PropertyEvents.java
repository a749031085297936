package com.velmetia.binding;

import com.velmetia.obf.binding.Binder;
import com.velmetia.binding.property.Property;
import com.velmetia.obf.changes.Adapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.NoSuchElementException;

/**
 * Change event support for property implementations.
 * <p>The term evt is often used in here as a shortcut for event.</p>
 */
public final class PropertyEvents {

	/**
	 * This utility class must not be instantiated.
	 */
	private PropertyEvents() {
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException();
	}

	/**
	 * Ask for vetoable property changes and notify the reverse link handler if old and new value differ.
	 * 
	 * @param source The source of events.
	 * @param descriptor The property descriptor.
	 * @param oldValue The current value.
	 * @param newValue The new value to change to.
	 * @return Whether a change was necessary and allowed.
	 * @throws IllegalArgumentException If the new {@code value} is rejected by a veto operation.
	 */
	public static <Source, Target> boolean changeIfDifferent(final Source source,
	                                                final Property<Source, Target> descriptor,
													final Target oldValue,
													final Target newValue) {
		// Null-safe inequality. Null to null, or "a" to an equal "a", is no change. "a" to null,
		// or null to "a", is a change.
		if (newValue != null && !newValue.equals(oldValue) || newValue == null && oldValue != null) {
			final Adapter adapter = descriptor.getFilter();
			final String propertyName = descriptor.getPropertyName();
			if (adapter != null) {
				try {
					// The veto is asked before any reverse link hook, so a rejected change reaches
					// no handler.
					adapter.vetoableChange(source, new PropertyChangeEvent(source, propertyName, oldValue, newValue));
				}
				catch (final PropertyVetoException ve) {
					throw new IllegalArgumentException(ve.getMessage(), ve);
				}
			}
			
			final Binder crl = descriptor.getReverseLink();
			if (crl != null) {
				if (oldValue != null)
					crl.beforeDetach(oldValue, source, propertyName);
				if (newValue != null)
					crl.beforeAttach(newValue, source, propertyName);
			}
			// A true result means the change passed the veto and the reverse link handler has been
			// told it is coming.
			return true;
		}
		return false;
	}

	/**
	 * Call this after changing the property value from {@code oldValue} to {@code newValue}.
	 * This notifies the reverse link handler and dispatches the change event.
	 * 
	 * @param source The source of events.
	 * @param descriptor The property descriptor.
	 * @param oldValue The old value.
	 * @param newValue The new value.
	 */
	public static <Source, Target> void dispatchChange(final Source source,
	                                  final Property<Source, Target> descriptor,
									  final Target oldValue,
									  final Target newValue) {
		// This fires unconditionally, even when both values are equal.
		final Binder crl = descriptor.getReverseLink();
		final String propertyName = descriptor.getPropertyName();
		if (crl != null) {
			if (oldValue != null)
				crl.detach(oldValue, source, propertyName);
			if (newValue != null)
				crl.attach(newValue, source, propertyName);
		}
		
		// Change listeners are notified only after the reverse link handler.
		final Adapter adapter = descriptor.getFilter();
		if (adapter != null) {
			adapter.firePropertyChange(source, new PropertyChangeEvent(source, propertyName, oldValue, newValue));
		}
	}

	/**
	 * Call this after changing the property value from {@code oldValue} to {@code newValue}.
	 * This does nothing if both values are equal.
	 * Only the old value is reported to the reverse link handler.
	 * 
	 * @param source The source of events.
	 * @param descriptor The property descriptor.
	 * @param oldValue The old property value.
	 * @param newValue The new value, must not be {@code null}.
	 */
	public static <Source, Target> void firePlainChange(final Source source,
	                                   final Property<Source, Target> descriptor,
									   final Target oldValue,
									   final Target newValue) {
		// newValue must not be null, since equals is called on it.
		if (!newValue.equals(oldValue)) {
			final Binder crl = descriptor.getReverseLink();
			final String propertyName = descriptor.getPropertyName();
			// The new value is not reported to the reverse link handler.
			if (crl != null && oldValue != null)
				crl.detach(oldValue, source, propertyName);
			
			final Adapter adapter = descriptor.getFilter();
			if (adapter != null) {
				adapter.firePropertyChange(source, new PropertyChangeEvent(source, propertyName, oldValue, newValue));
			}
		}
	}

	/**
	 * Ask for a vetoable change and report the old value to the reverse link handler.
	 * This does nothing if both values are equal and does not notify change listeners.
	 * 
	 * @param source The source of events.
	 * @param descriptor The property descriptor.
	 * @param oldValue The old value.
	 * @param newValue The new value, must not be {@code null}.
	 * @throws IllegalArgumentException If this was vetoed.
	 */
	public static <Source, Target> void clearChecked(final Source source,
	                                final Property<Source, Target> descriptor,
									final Target oldValue,
									final Target newValue) {
		// newValue must not be null. Change listeners are not notified here.
		if (!newValue.equals(oldValue)) {
			final Adapter adapter = descriptor.getFilter();
			final String propertyName = descriptor.getPropertyName();
			if (adapter != null) {
				try {
					adapter.vetoableChange(source, new PropertyChangeEvent(source, propertyName, oldValue, newValue));
				}
				catch (final PropertyVetoException ve) {
					throw new IllegalArgumentException(ve.getMessage(), ve);
				}
			}
			
			final Binder crl = descriptor.getReverseLink();
			// Only the old value is announced. No beforeLink is sent for newValue.
			if (oldValue != null && crl != null)
				crl.beforeDetach(oldValue, source, propertyName);
		}
	}

	/**
	 * Ask for a vetoable change before removing {@code remValue}.
	 * 
	 * @param source The source of events.
	 * @param descriptor The property descriptor.
	 * @param oldValue The old property value.
	 * @param remValue The value to remove.
	 * @throws NoSuchElementException If the {@code value} cannot be removed.
	 * @throws IllegalArgumentException If this was vetoed.
	 */
	public static <Source, Target> void clearVetoable(final Source source,
	                                 final Property<Source, Target> descriptor,
									 final Target oldValue,
									 final Target remValue) {
		// remValue must not be null. With no current value this throws NoSuchElementException.
		if (!remValue.equals(oldValue))
			throw new NoSuchElementException();
		
		final Adapter adapter = descriptor.getFilter();
		if (adapter != null) {
			try {
				// The event reports null as the new value, since removal clears the property.
				adapter.vetoableChange(source, new PropertyChangeEvent(source, descriptor.getPropertyName(), oldValue, null));
			}
			catch (final PropertyVetoException ve) {
				throw new IllegalArgumentException(ve.getMessage(), ve);
			}
		}
	}
	
	/**
	 * Notify change listeners on the removal of {@code remValue}.
	 * 
	 * @param source The source of events.
	 * @param descriptor The property descriptor.
	 * @param oldValue The old property value.
	 * @param remValue The value to remove.
	 * @throws NoSuchElementException If the {@code value} cannot be removed.
	 */
	public static <Source, Target> void clearNotify(final Source source,
	                               final Property<Source, Target> descriptor,
								  final Target oldValue,
								  final Target remValue) {
		// Same match rule as clearVetoable. The reverse link handler is not notified here.
		if (!remValue.equals(oldValue))
			throw new NoSuchElementException();
		
		final Adapter adapter = descriptor.getFilter();
		if (adapter != null) {
			adapter.firePropertyChange(source, new PropertyChangeEvent(source, descriptor.getPropertyName(), oldValue, null));
		}
	}
}
