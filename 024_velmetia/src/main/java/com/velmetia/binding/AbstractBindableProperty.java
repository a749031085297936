package com.velmetia.binding;

import com.velmetia.binding.api.Bridge;
import com.velmetia.binding.api.PropertyCell;
import com.velmetia.obf.binding.Binder;
import com.velmetia.binding.property.Property;
import com.velmetia.obf.changes.Adapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base implementation of a single-valued property of a source object.
 * Changes are reported to vetoable and regular change listeners and to the
 * reverse link handler of the property descriptor.
 */
public abstract class AbstractBindableProperty<Source, Target>
                   implements Bridge<Source, Target>,
                             PropertyCell<Source, Target, Target> {

	/**
	 * The property descriptor object.
	 */
	protected final Property<Source, Target> descriptor;

	/**
	 * The source object.
	 */
	protected final Source source;
	
	
	/**
	 * Initialize me with a {@code source} object and a property {@code descriptor}.
	 * 
	 * @param source The {@code source}, must be reference-unequal to {@code null}.
	 * @param descriptor The {@code descriptor}, must be reference-unequal to {@code null}.
	 */
	public AbstractBindableProperty(final Source source, final Property<Source, Target> descriptor)
		throws NullPointerException {
		// If either argument is null the constructor throws after assigning, so no instance with a
		// null field is ever returned.
		this.source = source;
		this.descriptor = descriptor;
		if (source == null || descriptor == null)
			throw new NullPointerException();
	}
	
	/**
	 * Return my property descriptor.
	 * 
	 * @return The descriptor, won't be {@code null}.
	 */
	@Override
	public final Property<Source, Target> getProperty() {
		return descriptor;
	}

	/**
	 * Return the name of the property.
	 * 
	 * @return The property name.
	 */
	@Override
	public final String getPropertyName() {
		return descriptor.getPropertyName();
	}
	
	/**
	 * Return my source.
	 * 
	 * @return The source, won't be {@code null}.
	 */
	@Override
	public final Source getSource() {
		return source;
	}
	
	/**
	 * Notify all vetoable change listeners on the specified {@code evt}.
	 * 
	 * @param evt The property change event, usually instantiated by {@link #createChangeEvent(Object, Object)}.
	 * @throws PropertyVetoException If the property change is not allowed.
	 * @see #prepareChange(Object)
	 */
	protected final void fireVetoableChange(final PropertyChangeEvent evt)
    	throws PropertyVetoException {
		// With no filter the event goes nowhere and no veto can occur.
		final Adapter adapter = descriptor.getFilter();
		if (adapter != null)
			adapter.vetoableChange(this.source, evt);
	}

	/**
	 * Notify all property change listeners on the specified {@code evt}.
	 * 
	 * @param evt The property change event, usually instantiated by {@link #createChangeEvent(Object, Object)}.
	 */
	protected final void firePropertyChange(final PropertyChangeEvent evt) {
		final Adapter adapter = descriptor.getFilter();
		if (adapter != null)
			adapter.firePropertyChange(this.source, evt);
	}
	
	/**
	 * Return the property value or {@code null} if no value is set yet.
	 * 
	 * @return The property value.
	 */
	@Override
	public abstract Target get();
	
	/**
	 * Set the property value.
	 * This calls {@link #prepareChange(Object)}, {@link #store(Object, Object)} and
	 * {@link #commitChange(Object, Object, Object)} in this order.
	 * 
	 * @param value The new value.
	 * @return The old value as returned by {@link #store(Object, Object)}.
	 */
	@Override
	public Target wrap(final Target value)
		throws UnsupportedOperationException,
		       IllegalArgumentException,
		       ClassCastException,
		       NullPointerException {
		// Order matters: vetoes and before-hooks run while the old value is still stored, so a
		// veto (IllegalArgumentException) leaves it untouched. After-hooks and listeners then see
		// the new value.
		final Object evt = prepareChange(value);
		final Target result = store(value, evt);
		commitChange(value, result, evt);
		return result;
	}
	
	/**
	 * Do the actual value storage without any change notification.
	 * <p>This is called by {@link #wrap(Object)} in between
	 * {@link #prepareChange(Object)} and {@link #commitChange(Object, Object, Object)}:<pre>
	 * Object evt = prepareChange(value);
	 * Object temp = store(value, evt);
	 * commitChange(value, temp, evt);
	 * </pre></p>
	 * 
	 * @param value The new value.
	 * @param change An object returned by {@link #prepareChange(Object)}, may be {@code null} if no changes occurred.
	 * @return The old value.
	 */
	protected abstract Target store(Target value, Object change);

	@Override
	public boolean containsLink(final Target value) {
		return containsTarget(value);
	}

	@Override
	public boolean containsTarget(final Target value) {
		// A null value is never reported as contained, even when no value is set. The argument's
		// equals decides the match.
		return value != null && value.equals(get());
	}

	/**
	 * Return {@code 1} if a value is set, else {@code 0}.
	 */
	@Override
	public int targetCount() {
		return get() == null ? 0 : 1;
	}

	@Override
	public Target getTarget(final Target value) {
		// For a single-valued property the target is the value itself, returned unchanged.
		return value;
	}
	
	/**
	 * Sentinel object.
	 */
	static final Object NULL = new Object() {};
	
	/**
	 * Iterate over the current value, if any.
	 */
	@Override
	public Iterator<Target> iterator() {
		
		// Yields at most one element: the value seen when hasNext first runs.
		return new Iterator<Target>() {
			// -1: not checked yet, 0: no value, 1: value available, 2: value returned
			private byte state = -1;
			
			@Override
			public boolean hasNext() {
				// State 2 has no case, so once next() has returned, hasNext() answers false.
				switch (this.state) {
				case 1:
					return true;
				case -1:
					if (get() != null) {
						this.state = 1;
						return true;
					}
					this.state = 0;
					/* FALL THROUGH */
				case 0:
					break;
				}
				return false;
			}

			@Override
			public Target next() {
				switch (this.state) {
				case -1:
					// A first next() without hasNext() checks for a value itself. With none it
					// falls through to the exception.
					if (hasNext())
						break;
					/* FALL THROUGH */
				default:
					throw new NoSuchElementException();
				case 1:
					break;
				}
				
				this.state = 2;
				// The value is read again here. If it was cleared since hasNext(), this throws
				// ConcurrentModificationException rather than returning null.
				final Object result = get();
				if (result == null)
					throw new ConcurrentModificationException();
				return (Target)result;
			}

			@Override
			public void remove() {
				if (this.state != 2)
					throw new IllegalStateException();
				// Removal goes through wrap, so it can be vetoed and is reported like any other
				// change.
				wrap(null);
			}
		};
	}
	
	/**
	 * Set a value that must not be {@code null}.
	 * 
	 * @param value The new value.
	 * @return The old value.
	 * @throws NullPointerException If {@code value} is {@code null}.
	 */
	@Override
	public Target attach(final Target value)
		throws UnsupportedOperationException,
		       IllegalArgumentException,
		       ClassCastException,
		       NullPointerException {
		
		// Null is rejected because wrap(null) would clear the property instead of setting a value.
		if (value == null)
			throw new NullPointerException();
		return wrap(value);
	}
	
	@Override
	public Iterator<Target> linkIterator() {
		return iterator();
	}

	/**
	 * Reset the property to {@code null} if it currently holds {@code theValue}.
	 * 
	 * @throws NoSuchElementException If {@code theValue} is not the current value.
	 */
	@Override
	public Target detach(final Target theValue)
		throws UnsupportedOperationException,
		       IllegalArgumentException,
		       ClassCastException,
		       NullPointerException {
		
		if (theValue == null)
			throw new NullPointerException();
		
		// The argument's equals decides the match. If no value is set, this throws
		// NoSuchElementException.
		if (!theValue.equals(get()))
			throw new NoSuchElementException();
		return wrap(null);
	}
	
	/**
	 * Prepare a change to the property.
	 * This notifies vetoable change listeners and the reverse link handler.
	 * The result is passed on to {@link #commitChange(Object, Object, Object)}.
	 * 
	 * @param value The new value.
	 * @return The {@link PropertyChangeEvent} of the change, or {@code null} if the value is unchanged.
	 * @throws IllegalArgumentException if the change was vetoed.
	 */
	protected Object prepareChange(final Target value) {
		final Object oldValue = get();
		// Compared by reference: an equal but distinct object still counts as a change and fires
		// events. Only the same instance returns null and skips all notification.
		if (value != oldValue) {
			final PropertyChangeEvent evt = createChangeEvent((Target)oldValue, value);
			try {
				// The veto is asked first, so a rejected change reaches no reverse link hook.
				fireVetoableChange(evt);
			}
			catch (final PropertyVetoException ve) {
				throw new IllegalArgumentException(ve.getMessage(), ve);
			}
			
			final Binder crl = this.descriptor.getReverseLink();
			if (crl != null) {
				// The old value is unlinked before the new one is linked. A null end gets no hook.
				if (oldValue != null)
					crl.beforeDetach(oldValue, this.source, this.descriptor.getPropertyName());
				if (value != null)
					crl.beforeAttach(value, this.source, this.descriptor.getPropertyName());
			}
			return evt;
		}
		return null;
	}
	
	/**
	 * Shared instantiation of property change events.
	 * 
	 * @param oldValue The old value to report.
	 * @param newValue The new value to report.
	 * @return The event object.
	 */
	private PropertyChangeEvent createChangeEvent(final Target oldValue, final Target newValue) {
		return new PropertyChangeEvent(this.source, this.descriptor.getPropertyName(), oldValue, newValue);
	}
	
	/**
	 * Finish a change operation after the value was stored.
	 * This notifies the reverse link handler and change listeners.
	 * Nothing is done if {@code evt} is {@code null}, since no change occurred.
	 * 
	 * @param value The new value.
	 * @param oldValue The old value.
	 * @param evt The object returned by {@link #prepareChange(Object)}.
	 */
	protected void commitChange(final Target value, final Target oldValue, final Object evt) {
		if (evt != null) {
			// A non-null evt can only come from prepareChange, so the cast holds.
			final PropertyChangeEvent evt0 = (PropertyChangeEvent)evt;
			
			// These after-hooks mirror the before-hooks in prepareChange: the old value is
			// unlinked, then the new value is linked.
			final Binder crl = this.descriptor.getReverseLink();
			if (crl != null) {
				if (oldValue != null)
					crl.detach(oldValue, this.source, this.descriptor.getPropertyName());
				if (value != null)
					crl.attach(value, this.source, this.descriptor.getPropertyName());
			}
			
			firePropertyChange(evt0);
		}
	}

	/**
	 * Store a different value and notify change listeners without asking for vetoes.
	 */
	@Override
	public void assignValue(final Target value) {
		final Object oldVal = get();
		// value must not be null, since equals is called on it. No veto is asked, and store
		// receives a null change object.
		if (!value.equals(oldVal)) {
			store(value, null);
			
			final Binder crl = this.descriptor.getReverseLink();
			if (crl != null) {
				// Only the old value is reported to the reverse link handler. The new value gets
				// no afterLink call here.
				if (oldVal != null)
					crl.detach(oldVal, this.source, this.descriptor.getPropertyName());
			}
			
			firePropertyChange(createChangeEvent((Target)oldVal, value));
		}
	}

	/**
	 * Ask vetoable change listeners whether the value may change, without storing it.
	 */
	@Override
	public void requestChange(final Target value) {
		final Object oldVal = get();
		// value must not be null. Nothing is stored; this only checks whether the change would be
		// allowed.
		if (!value.equals(oldVal)) {
			try {
				fireVetoableChange(createChangeEvent((Target)oldVal, value));
			}
			catch (final PropertyVetoException ve) {
				throw new IllegalArgumentException(ve.getMessage(), ve);
			}

			// Only beforeUnlink is sent for the old value. The new value gets no beforeLink call.
			if (oldVal != null) {
				final Binder crl = this.descriptor.getReverseLink();
				
				if (crl != null)
					crl.beforeDetach(oldVal, this.source, this.descriptor.getPropertyName());
			}
		}
	}

	/**
	 * Ask vetoable change listeners whether the current value may be removed.
	 */
	@Override
	public void requestRemoval(final Target value) {
		final Object oldVal = get();
		// Unlike prepareChange, this matches by equals on the argument, and the reverse link
		// handler is not called.
		if (value.equals(oldVal)) {
			try {
				fireVetoableChange(createChangeEvent((Target)oldVal, null));
			}
			catch (final PropertyVetoException ve) {
				throw new IllegalArgumentException(ve.getMessage(), ve);
			}
		}
		else
			throw new NoSuchElementException();
	}

	/**
	 * Remove the current value and notify change listeners.
	 */
	@Override
	public void removeAndNotify(final Target value) {
		final Object oldVal = get();
		if (value.equals(oldVal)) {
			// Stores null directly, without vetoes or reverse link hooks. Only change listeners
			// are notified.
			store(null, null);
			firePropertyChange(createChangeEvent((Target)oldVal, null));
		}
		else
			throw new NoSuchElementException();
	}
}
