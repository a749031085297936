package com.velmetia.obf.util;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * An adapter that holds one value for its target, created on first request. It adapts to the
 * class of its value.
 */
public abstract class TypedStore<T> extends AdapterImpl {

	private T value;

	protected abstract Class<T> getValueClass();

	protected abstract T createValue();

	@Override
	public boolean isAdapterForType(Object type) {
		return type == getValueClass();
	}

	public synchronized T getValue() {
		if (value == null) {
			value = createValue();
		}
		return value;
	}
}
