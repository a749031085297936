/*
 * Iterates a map's entries in the debugged VM, turning each remote entry into a read-only
 * Map.Entry. Key and value are fetched by calling the entry's getKey and getValue remotely on
 * every access, not cached.
 */
package com.velmetia.debug.js;

import com.velmetia.features.FeatureAccessModule;

import java.util.Map;

public class MapEntryIterator extends JdiIteratorAdapter {
	public MapEntryIterator(Object javaIterator, FeatureAccessModule moduleImpl) throws ClassNotFoundException, NoSuchMethodException {
		super(javaIterator, moduleImpl.getClassHandler(javaIterator), moduleImpl);
	}

	public Map.Entry nextEntry() {
		Object rf = super.next();
		return new MapEntryProxy(rf);
	}

	@Override
	public Object next() {
		return nextEntry();
	}

	/** Read-only entry whose key and value are fetched from the debugged entry object. */
	private class MapEntryProxy implements Map.Entry {
		private final Object element;

		public MapEntryProxy(Object element) {
			this.element = element;
		}

		@Override
		public Object getKey() {
			// A null entry gives a null key, but getValue has no such check.
			if (element==null) {
				return null;
			}
			return invokeGetter("getKey");
		}

		@Override
		public Object getValue() {
			return invokeGetter("getValue");
		}

		private Object invokeGetter(String name) {
			try {
				// The class handler is found for the entry object itself, and lookup failures
				// leave as plain RuntimeException.
				return featureAccessModule.getClassHandler(element).getMethod(name).invoke(element);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Object setValue(Object value) {
			throw new java.lang.UnsupportedOperationException();
		}
	}
}
