/*
 * Iterates over remote map entries, wrapping each element from the base iterator in a read-only
 * Map.Entry. The key and value are fetched only when asked for, by remotely invoking getKey or
 * getValue through the entry object's class handler.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.FeatureAccessModule;

import java.util.Map;

public class RemoteEntryIterator extends
		RemoteIteratorBase<Map.Entry> {

	private class RemoteEntry implements Map.Entry {

		private final Object object;

		public RemoteEntry(Object object) {
			this.object = object;
		}

		public Object getKey() {
			// A null entry yields a null key without any remote call.
			if (this.object == null) {
				return null;
			}
			return invoke("getKey");
		}

		public Object getValue() {
			return invoke("getValue");
		}

		/**
		 * The class handler and method are looked up anew on each call, and lookup failures are
		 * wrapped in RuntimeException.
		 */
		private Object invoke(String key) {
			try {
				return RemoteEntryIterator.this.module
						.getClassHandler(this.object).getMethod(key,
								new String[] {}).invoke(this.object);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Entries are read-only, so the remote value cannot be replaced through them.
		 */
		public Object setValue(Object value) {
			throw new UnsupportedOperationException();
		}

	}

	public RemoteEntryIterator(Object object, FeatureAccessModule environment)
			throws ClassNotFoundException, NoSuchMethodException {
		super(object, environment.getClassHandler(object), environment);
	}

	@Override
	public Map.Entry next() {
		Object object = super.next();
		return new RemoteEntry(object);
	}

}
