/*
 * Holds a lazily created singleton that maps collection interface classes to CollectionFactory
 * instances. On first use, getInstance constructs it; the constructor stores the instance and
 * refuses a second one, then init registers the shared list factory for both Collection and List,
 * plus set and sorted-set factories. getFactory looks up the exact class, so ArrayList.class
 * yields null. register replaces any earlier factory for the same class.
 */
package com.velmetia.multimap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import com.velmetia.multimap.WeakMultimap.CollectionFactory;

public class FactoryRegistry {
	private static FactoryRegistry instance;
	
	public static FactoryRegistry getInstance() {
		if (instance==null) {
			new FactoryRegistry().init();
		}
		return instance;
	}
	
	protected FactoryRegistry() {
		if (instance!=null) {
			throw new IllegalStateException("Singleton already exists");
		}
		instance = this;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void init() {
		ListFactory factory = ListFactory.getInstance();
		register(Collection.class, factory);
		register(List.class, factory);
		register(Set.class, SetFactory.getInstance());
		register(SortedSet.class, SortedSetFactory.getInstance());
	}
	
	@SuppressWarnings("rawtypes")
	private final Map<Class, WeakMultimap.CollectionFactory> factories = new LinkedHashMap();
	
	@SuppressWarnings("unchecked")
	public <V, T extends Collection<V>> CollectionFactory<V, T> getFactory(Class<T> type) {
		return factories.get(type);
	}
	
	public <V, T extends Collection<V>> void register(final Class<T> type, final CollectionFactory<V, ? extends T> factory) {
		factories.put(type, factory);
	}
}
