/*
 * Maps collection interface types to the collection factories that build them, in one shared
 * registry. getInstance builds it on first use, binding Collection and List to the list factory,
 * Set to the set factory and SortedSet to the sorted-set factory. getFactory gives null for an
 * unregistered type, and register replaces any earlier factory for a type.
 */
package com.velmetia.bidimap;

import com.velmetia.bidimap.WeakCollectionMultimap.CollectionFactory;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Singleton registry of collection factories by collection type.
 *
 */
public class FactoryRegistry {
	private static FactoryRegistry instance;
	
	public static FactoryRegistry getInstance() {
		// Nothing is assigned here, because the constructor stores itself in instance before
		// registerDefaults runs.
		if (instance == null) new FactoryRegistry().registerDefaults();
		return instance;
	}
	
	protected FactoryRegistry() {
		if (instance != null) throw new IllegalStateException("Singleton already exists");
		instance = this;
	}
	
	protected void registerDefaults() {
		ListFactory factory = ListFactory.getInstance();
		register(Collection.class, factory);
		register(List.class, factory);
		register(Set.class, SetFactory.getInstance());
		register(SortedSet.class, SortedSetFactory.getInstance());
	}
	
	private final Map<Class, CollectionFactory> factories = new LinkedHashMap<Class, CollectionFactory>();
	
	
	public <V,T extends Collection<V>> CollectionFactory<V, T> getFactory(Class<T> type) {
		return factories.get(type);
	}
	
	public <V,T extends Collection<V>> void register(Class<T> type, CollectionFactory<V, ? extends T> factory) {
		factories.put(type, factory);
	}

}
