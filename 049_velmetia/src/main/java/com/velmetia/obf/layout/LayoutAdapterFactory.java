/*
 * Singleton EMF adapter factory that attaches a LayoutAdapter to a model notifier. Both adapt
 * entry points go through adaptLayout, which returns null for a null target and otherwise lets
 * AdapterFactoryImpl reuse or create the adapter, using createAdapter for a new one.
 */
package com.velmetia.obf.layout;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

public class LayoutAdapterFactory extends AdapterFactoryImpl {

	private static final LayoutAdapterFactory INSTANCE = new LayoutAdapterFactory();

	/**
	 * Returns the singleton instance of this AdapterFactory.
	 * 
	 */
	public static LayoutAdapterFactory getInstance() {
		return INSTANCE;
	}

	public LayoutAdapter adaptLayout(Notifier target, Object arg) {
		if (target == null) {
			return null;
		}

		return (LayoutAdapter) super.adapt(target, arg);
	}

	protected Adapter createAdapter(Notifier target) {
		return new LayoutAdapter();
	}

	public boolean isFactoryForType(Object type) {
		// Compares by identity, so only LayoutHandler.class itself is accepted and a subtype's
		// class is not.
		if (type == LayoutHandler.class) {
			return true;
		}
		return false;
	}

	@Override
	public Adapter adapt(Notifier notifier, Object type) {
		return adaptLayout(notifier, type);
	}
	
}
