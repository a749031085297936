/*
 * Finds member types of one UML Namespace by name and keeps each found element in a weak map, as
 * an EMF adapter on that namespace. The nested factory builds such an adapter only for Namespace
 * targets and serves the Eclipse IAdapterFactory protocol by handing requests to adapt. Because
 * resolve returns null, adapt yields nothing for objects that are not EMF notifiers. A cached
 * element is reused only while it still reports this namespace as its own.
 */
package com.velmetia.obf.adapters;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

public class NamespaceTypeAdapter extends AdapterImpl {

	public static class NamespaceAdapterFactory extends AdapterFactoryImpl implements IAdapterFactory {

		static private final Class<?>[] adapterTypes = new Class<?>[] { NamespaceTypeAdapter.class };

		@Override
		public Object getAdapter(Object type, Class interfaceType) {
			return adapt(type, interfaceType);
		}

		@Override
		public Class[] getAdapterList() {
			return adapterTypes;
		}

		@Override
		public boolean isFactoryForType(Object object) {
			return object == NamespaceTypeAdapter.class;
		}

		@Override
		protected Adapter createAdapter(Notifier target) {
			if (target instanceof Namespace) {
				return new NamespaceTypeAdapter((Namespace) target);
			} else {
				return null;
			}
		}

		@Override
		protected Object resolve(Object object, Object type) {
			return null;
		}

	}

	/**
	 * Created on the first successful lookup only. The map holds its name keys weakly while the
	 * element values are ordinary references.
	 */
	private Map<String, NamedElement> cache;
	private final Namespace namespace;

	public NamespaceTypeAdapter(Namespace namespace) {
		super();
		this.namespace = namespace;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		if (type == NamespaceTypeAdapter.class)
			return true;
		return false;
	}

	public NamedElement findType(final String name) {
		if (cache != null) {
			NamedElement type = cache.get(name);
			// An element that has moved to another namespace or lost its namespace falls through
			// to a fresh lookup, which then overwrites its entry.
			if (type != null && namespace.equals(type.getNamespace())) {
				return type;
			}
		}
		// This is a case-sensitive search limited to members that are UML Types. A miss returns
		// null and is never cached, so it is repeated on the next call.
		NamedElement type = namespace.getMember(name, false, UMLPackage.Literals.TYPE);
		if (type != null) {
			if (cache == null) {
				cache = new WeakHashMap<String, NamedElement>();
			}
			cache.put(name, type);
		}
		return type;
	}
}
