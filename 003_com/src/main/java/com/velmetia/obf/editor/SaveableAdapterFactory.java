/*
 * Produces ResourceSaveable adapters for EMF resources, both through EMF adaptation and through
 * the Eclipse adapter manager, which it routes into the same EMF path. A listener passed as the
 * adapter type becomes the new saveable's listener; Saveable.class gives the default listener.
 */
package com.velmetia.obf.editor;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.ui.Saveable;

public class SaveableAdapterFactory extends AdapterFactoryImpl implements IAdapterFactory {
	private static final Class<?>[] saveableClasses = new Class[] {
		Saveable.class
	};

	@Override
	public boolean isFactoryForType(Object type) {
		// Accepts Saveable.class or a listener object, matching the types a ResourceSaveable
		// answers for in isAdapterForType.
		return type == Saveable.class || type instanceof ResourceSaveable.SaveablesLifecycleListener;
	}

	@Override
	public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
		return adapt(adaptableObject, adapterType);
	}

	@Override
	protected Object resolve(Object type, Object notifier) {
		// Overrides the inherited hook, which returns the object itself, so this hook yields null.
		return null;
	}

	@Override
	protected Adapter createAdapter(Notifier target, Object type) {
		if (target instanceof Resource) {
			ResourceSaveable.SaveablesLifecycleListener listener = null;
			// Any other type, such as Saveable.class, leaves the listener null, and the saveable
			// then uses the shared default.
			if (type instanceof ResourceSaveable.SaveablesLifecycleListener) {
				listener = (ResourceSaveable.SaveablesLifecycleListener)type;
			}

			return new ResourceSaveable(listener, (Resource)target);
		}

		return null;
	}

	@Override
	protected Adapter createAdapter(Notifier target) {
		return createAdapter(target, null);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class[] getAdapterList() {
		// Tells the Eclipse adapter manager that Saveable is the only type this factory offers.
		return saveableClasses;
	}
}
