package com.velmetia.obf.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Adapts objects to a type: the object itself, then its EMF adapters, then the platform's
 * adapters. EMF adapters may also be looked up or created for a key (an adapter type, or a
 * listener that keys a per-listener adapter) through the adapter factories of the notifier's
 * resource set or the factories registered with the platform.
 */
@SuppressWarnings("restriction")
public class AdapterUtil {

	protected AdapterUtil() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the adapter of the object for the type without activating plug-ins; null when
	 * there is none or the object is null.
	 */
	public static <T> T getAdapter(Object object, Class<T> type) {
		return adapt(object, type, false);
	}

	/**
	 * Like {@link #getAdapter(Object, Class)}, but answers the default value when there is no
	 * adapter.
	 */
	public static <T> T getAdapter(Object object, Class<T> type, T defaultValue) {
		T result = getAdapter(object, type);
		return (result != null) ? result : defaultValue;
	}

	/**
	 * Returns the adapter of the object for the type, activating plug-ins that contribute
	 * adapter factories when needed; null when there is none.
	 */
	public static <T> T adapt(Object object, Class<T> type) {
		return adapt(object, type, true);
	}

	/**
	 * Like {@link #adapt(Object, Class)}, but answers the default value when there is no
	 * adapter.
	 */
	public static <T> T adapt(Object object, Class<T> type, T defaultValue) {
		T result = adapt(object, type);
		return (result != null) ? result : defaultValue;
	}

	private static <T> T adapt(Object object, Class<T> type, boolean activate) {
		if (object == null) {
			return null;
		}
		if (type.isInstance(object)) {
			return type.cast(object);
		}
		if (object instanceof Notifier) {
			Object existing = EcoreUtil.getAdapter(((Notifier) object).eAdapters(), type);
			if (type.isInstance(existing)) {
				return type.cast(existing);
			}
		}
		return Adapters.adapt(object, type, activate);
	}

	/**
	 * Returns the adapter of the notifier that is registered for the key and is an instance of
	 * the type, or null. Nothing is created.
	 */
	public static <T> T getAdapterFor(Notifier target, Object key, Class<T> type) {
		if (target == null) {
			return null;
		}
		Object existing = EcoreUtil.getAdapter(target.eAdapters(), key);
		return type.isInstance(existing) ? type.cast(existing) : null;
	}

	/**
	 * Returns the notifier's adapter for the key, creating it with the first adapter factory for
	 * the key when there is none yet; null when it is not an instance of the type.
	 */
	public static <T> T adapt(Notifier target, Object key, Class<T> type) {
		return getOrCreateAdapter(target, key, type);
	}

	/**
	 * Returns the notifier's adapter for the key, creating it when there is none yet.
	 */
	public static <T> T findAdapter(Notifier target, Object key, Class<T> type) {
		return getOrCreateAdapter(target, key, type);
	}

	/**
	 * Returns the notifier's adapter for the key, creating it with the first adapter factory for
	 * the key that makes one for the notifier: the factories of the notifier's resource set
	 * first, then the EMF adapter factories registered with the platform for the notifier's class.
	 */
	public static <T> T getOrCreateAdapter(Notifier target, Object key, Class<T> type) {
		if (target == null) {
			return null;
		}
		T existing = getAdapterFor(target, key, type);
		if (existing != null) {
			return existing;
		}
		// several factories may answer for one key (a listener keys the resource set's adapter
		// and each resource's): the first that makes an adapter for this notifier is taken
		for (AdapterFactory factory : findAdapterFactories(target, key)) {
			Object created = factory.adapt(target, key);
			if (type.isInstance(created)) {
				return type.cast(created);
			}
		}
		return null;
	}

	/**
	 * Returns all adapters of the notifier that are instances of the type, in list order.
	 */
	public static <T> List<T> getAdaptersOfType(Notifier target, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (target != null) {
			for (Adapter next : target.eAdapters()) {
				if (type.isInstance(next)) {
					result.add(type.cast(next));
				}
			}
		}
		return result;
	}

	private static List<AdapterFactory> findAdapterFactories(Notifier target, Object key) {
		List<AdapterFactory> result = new ArrayList<AdapterFactory>();
		ResourceSet resourceSet = getResourceSet(target);
		if (resourceSet != null) {
			for (AdapterFactory factory : resourceSet.getAdapterFactories()) {
				if (factory.isFactoryForType(key)) {
					result.add(factory);
				}
			}
		}
		AdapterManager manager = AdapterManager.getDefault();
		for (Class<?> next : manager.computeClassOrder(target.getClass())) {
			List<IAdapterFactory> factories = manager.getFactories().get(next.getName());
			if (factories == null) {
				continue;
			}
			for (IAdapterFactory candidate : factories) {
				if (candidate instanceof AdapterFactory && ((AdapterFactory) candidate).isFactoryForType(key)) {
					result.add((AdapterFactory) candidate);
				}
			}
		}
		return result;
	}

	private static ResourceSet getResourceSet(Notifier target) {
		if (target instanceof ResourceSet) {
			return (ResourceSet) target;
		}
		if (target instanceof Resource) {
			return ((Resource) target).getResourceSet();
		}
		if (target instanceof EObject) {
			Resource resource = ((EObject) target).eResource();
			return (resource == null) ? null : resource.getResourceSet();
		}
		return null;
	}
}
