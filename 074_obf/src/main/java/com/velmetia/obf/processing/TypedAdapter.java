package com.velmetia.obf.processing;

import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.util.AdapterUtil;

/**
 * An adapter which delegates on type information for the object to be adapted.
 */
public abstract class TypedAdapter<T> implements Adapter2 {

	@Override
	public final boolean matches(final Object sourceObject) {
		T t = getTarget(sourceObject);
		return t != null;
	}

	@Override
	public final LinkEnd adapt(final Object sourceObject) {
		T t = getTarget(sourceObject);
		// Null here whenever matches is false; convert must cope with it if adapt is called
		// without that check.
		return convert(t);
	}

	/**
	 * Direct instances are cast; only other objects go through AdapterUtil.
	 */
	protected final T getTarget(final Object sourceObject) {
		Class<T> clazz = getTargetClass();
		if (clazz.isInstance(sourceObject)) {
			return clazz.cast(sourceObject);

		}
		return AdapterUtil.getAdapter(sourceObject, clazz);
	}

	protected abstract LinkEnd convert(T t);

	protected abstract Class<T> getTargetClass();
}
