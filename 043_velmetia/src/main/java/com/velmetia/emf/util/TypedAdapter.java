package com.velmetia.emf.util;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Base class for a custom EMF adapter with an externally known 'type'.
 * 
 */

public abstract class TypedAdapter<T> extends AdapterImpl {

	/** The value with which the adapted adapter is associated. */
	private final T value;

	/**
	 * Initialises me.
	 */
	public TypedAdapter() {
		// Subclass field initializers and constructor bodies have not yet run when createValue is
		// called, so implementations must not rely on subclass state.
		super();

		this.value = createValue();
	}

	/**
	 * Returns the type that binds the value to its owner.
	 * 
	 * @return the adapter type
	 */
	protected abstract Class<T> getAdapterType();

	/**
	 * Creates the value of type T.
	 * 
	 * @return the value of type as an object of that type
	 */
	protected abstract T createValue();

	/*
	 * @see org.eclipse.emf.common.notify.impl.AdapterImpl#notifyChanged(org.eclipse
	 * .emf.common.notify.Notification)
	 */
	@Override
	public void notifyChanged(Notification notification) {
		// detach once the boolean feature with ID 4 of the target turns false
		if ((notification.getFeatureID(null) == 4) && !notification.getNewBooleanValue()) {
			this.getTarget().eAdapters().remove(this);
		}
	}

	/*
	 * @see org.eclipse.emf.common.notify.impl.AdapterImpl#isAdapterForType(java.lang
	 * .Object)
	 */
	@Override
	public boolean isAdapterForType(Object type) {
		// Identity comparison: only the exact Class object returned by getAdapterType matches, not
		// its supertypes or interfaces.
		return type == getAdapterType();
	}

	/**
	 * Obtain the value with which this adapter is associated.
	 * 
	 * @return my value
	 */
	public T getValue() {
		return value;
	}
}
