package com.velmetia.obf.mapping;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

/**
 * Attaches one {@link MappingAdapter} to each package, so a package keeps a single mapping.
 */
public class InfoCache extends AdapterFactoryImpl {

	public MappingAdapter getEntry(Notifier target, Object type) {
		return (MappingAdapter) super.adapt(target, type);
	}

	@Override
	protected Adapter createAdapter(Notifier target) {
		return new MappingAdapter();
	}

	@Override
	public boolean isFactoryForType(Object type) {
		return type == CodeModelMapping.class;
	}

	@Override
	public Adapter adapt(Notifier notifier, Object type) {
		return getEntry(notifier, type);
	}
}
