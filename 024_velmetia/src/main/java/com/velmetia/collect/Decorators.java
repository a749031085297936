/*
 * Keeps three registries that map collection, map and multimap types to decorator factories, keyed
 * by class-name strings and filled by init() when the class loads. The decorate methods check the
 * runtime type from the most specific interface down to the general one, fetch the registered
 * factory and apply it with the given listener or hooks. wrapCollection and wrapMultimap let plain
 * listeners serve list-backed targets: index-based events become element-based calls, and a set at
 * an index becomes one add and one remove whose hook data travels together in a Pair.
 */
package com.velmetia.collect;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.hooks.ListListener;
import com.velmetia.multimap.Multimap;
import com.velmetia.multimap.SortedListMultimap;

public abstract class Decorators {
    /**
     * Lookups match the exact class name, so asking for a concrete class such as ArrayList finds
     * nothing unless it was registered under that name. A second put for the same name replaces
     * the earlier entry.
     */
    private static final Map<String, CollectionFilter<?, ? extends Collection<?>>> collectionDecorators;
    private static final Map<String, MapDecorator<?, ?, ? extends Map<?, ?>>> mapDecorators;
    /**
     * Keys join the multimap class name and the value-collection class name through registryKey,
     * so each pair of the two types has its own entry.
     */
    private static final Map<String, 
            MultimapDecorator<?, ?, ? extends Collection<?>, ? extends Multimap<?, ?, ?>>>       multimapDecorators;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    static void init() {
        // Registers the default decorators. Because registration replaces entries with the same
        // key, a later register call for one of these types overrides the default.
        registerCollectionDecorator(Collection.class, new ObservableCollection.ObservableCollectionFactory());
        registerCollectionDecorator(Set.class, new ListeningSet.ListeningSetFactory());
        registerCollectionDecorator(SortedSet.class, new ListeningSortedSet.ListeningSortedSetFactory());
        registerCollectionDecorator(List.class, new ObservableList.ListFactory());
        
        registerMapDecorator(Map.class, new ObservableMap.ObservableMapFactory());
        registerMapDecorator(SortedMap.class, new ListeningSortedMap.ListeningSortedMapFactory());
        
        // Each multimap kind is registered once for each value-collection type (Collection, Set,
        // SortedSet, List). Each factory is given the collection type that matches its key.
        registerMultimapDecorator(Multimap.class, Collection.class, new ListeningMultimap.ListeningMultimapFactory(Collection.class));
        registerMultimapDecorator(Multimap.class, Set.class, new ListeningMultimap.ListeningMultimapFactory(Set.class));
        registerMultimapDecorator(Multimap.class, SortedSet.class, new ListeningMultimap.ListeningMultimapFactory(SortedSet.class));
        registerMultimapDecorator(Multimap.class, List.class, new ListeningMultimap.ListeningMultimapFactory(List.class));
        
        registerMultimapDecorator(SortedListMultimap.class, Collection.class, new ListeningSortedMultimap.ListeningSortedMultimapFactory(Collection.class));
        registerMultimapDecorator(SortedListMultimap.class, Set.class, new ListeningSortedMultimap.ListeningSortedMultimapFactory(Set.class));
        registerMultimapDecorator(SortedListMultimap.class, SortedSet.class, new ListeningSortedMultimap.ListeningSortedMultimapFactory(SortedSet.class));
        registerMultimapDecorator(SortedListMultimap.class, List.class, new ListeningSortedMultimap.ListeningSortedMultimapFactory(List.class));
    }
    
    /**
     * Always throws, so nothing can create an instance; the class is used only through its static
     * members.
     */
    private Decorators() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns null for a null listener, and returns a listener that is already a ListListener as
     * it is. Any other listener is wrapped in an adapter that turns list events into its
     * element-based callbacks.
     */
    @SuppressWarnings("unchecked")
    public static <E> ListListener<E> wrapCollection(final CollectionListener<E> listener) {
        if (listener == null)  {
            return null;
        }
        if (listener instanceof ListListener) {
            return (ListListener<E>) listener;
        }
        return new ListListener<E>() {
            @Override
            public void afterAdd(Collection<? extends E> c, E ele, boolean touched, Object hookData) {
                listener.afterAdd(c, ele, touched, hookData);
            }

            @Override
            public void afterClear(Collection<? extends E> c, Object hookData) {
                listener.afterClear(c, hookData);
            }

            @Override
            public void afterRemove(Collection<? extends E> c, Object ele, boolean touched, Object hookData) {
                listener.afterRemove(c, ele, touched, hookData);
            }

            @Override
            public Object beforeAdd(Collection<? extends E> c, E ele) {
                return listener.beforeAdd(c, ele);
            }

            @Override
            public Object beforeClear(Collection<? extends E> c) {
                return listener.beforeClear(c);
            }

            @Override
            public Object beforeRemove(Collection<? extends E> c, Object removed) {
                return listener.beforeRemove(c, removed);
            }

            // Index-based events drop the index and call the element-based overloads with touched
            // set to true, since a positional add or remove always changes the list.
            @Override
            public void afterAdd(List<? extends E> l, int index, E element, Object hookData) {
                afterAdd(l, element, true, hookData);
            }

            @Override
            public void afterRemove(List<? extends E> l, int index, E element, Object result) {
                afterRemove(l, element, true, result);
            }

            // hookData is the Pair built by beforeSet below: first goes with the add of the new
            // element and second with the removal of the old one. A null hookData sends no event
            // at all, and a null previous value sends only the add.
            @Override
            public void afterSet(List<? extends E> l, int index, E previous, E replaced, Object hookData) {
                if (hookData != null) {
                    Pair<Object, Object> pair = (Pair<Object, Object>)hookData;
                    afterAdd(l, replaced, true, pair.first);
                    if (previous != null) {
                        afterRemove(l, previous, true, pair.second);
                    }
                }
			}

			@Override
			public Object beforeAdd(List<? extends E> l, int index, E element) {
				return beforeAdd(l, element);
			}

			@Override
			public Object beforeRemove(List<? extends E> l, int index, E element) {
				// HookedList.UNKNOWN_VALUE means the caller did not supply the element, so it is
				// read from the list at the index. That read only gives the right element while
				// the removal has not yet happened.
				return beforeRemove(l, element == HookedList.UNKNOWN_VALUE ? l.get(index) : element);
			}

			@Override
			public Object beforeSet(List<? extends E> l, int index, E element) {
				// The old element is read before the change. Example: set(2, "x") on [a, b, c]
				// reads "c", calls beforeAdd with "x", then beforeRemove with "c", and returns
				// Pair(addResult, removeResult) for afterSet to unpack.
				final Object previous = l.get(index);
				final Object pre = beforeAdd(l, element);
				final Object post = beforeRemove(l, previous);
				return new Pair<Object, Object>(pre, post);
			}		
        };
    }
    
    /**
     * Works like wrapCollection for multimap hook functions: null gives null, a ListMutationHooks
     * instance is returned as it is, and anything else is adapted so that positional events reach
     * the element-based hooks.
     */
    @SuppressWarnings("unchecked")
    public static <K, V, L extends List<? extends V>>
    MultimapDecoratorFunction.ListMutationHooks<K, V, L> wrapMultimap(final MultimapDecoratorFunction<K, V, ? super L> function) {  
        if (function == null) {
            return null;
        }
        if (function instanceof MultimapDecoratorFunction.ListMutationHooks) {
            return (MultimapDecoratorFunction.ListMutationHooks<K, V, L>) function;
        }
        return new MultimapDecoratorFunction.ListMutationHooks<K, V, L>() {

            @Override
            public void afterInsertAt(Multimap<? extends K, ? extends V, ? extends L> map, K key, int index, V value, Object hookData) {
                function.afterInsert(map, key, value, true, hookData);
            }

            @Override
            public void afterDeleteAt(Multimap<? extends K, ? extends V, ? extends L> map, K key, int index, V value, Object hookData) {
                function.afterDelete(map, key, value, true, hookData);
            }

            @Override
            public void afterSetAt(Multimap<? extends K, ? extends V, ? extends L> map, K key, int index, V previous, V replaced, Object hookData) {
                // Same Pair layout as prepareSetAt builds: first belongs to the add, second to
                // the remove. No remove event is sent for a null previous value.
                if (hookData != null) {
                    Pair<Object, Object> hooks = (Pair<Object, Object>) hookData;
                    function.afterInsert(map, key, replaced, true, hooks.first);
                    if (previous != null) {
                        function.afterDelete(map, key, previous, true, hooks.second);
                    }
                }
            }

            @Override
            public Object prepareInsertAt(Multimap<? extends K, ? extends V, ? extends L> map, K key, int index, V value) {
                return function.prepareInsert(map, key, value);
            }

            @Override
            public Object prepareDeleteAt(Multimap<? extends K, ? extends V, ? extends L> map, K key, int index, V value) {
                // Resolves the UNKNOWN_VALUE sentinel by reading the key's list at the index,
                // which only works before the delete has been applied.
                return function.prepareDelete(map, key, (value == HookedList.UNKNOWN_VALUE) ? ((List<V>)map.get(key)).get(index) : value);
            }

            @Override
            public Object prepareSetAt(Multimap<? extends K, ? extends V, ? extends L> map, K key, int index, V value) {
                // Reads the value being replaced before anything changes, then calls prepareInsert
                // for the new value and prepareDelete for the old one, in that order, and packs
                // both results into the Pair that afterSetAt expects.
                final Object previous = ((List<V>)map.get(key)).get(index);
                final Object pre = function.prepareInsert(map, key, value);
                final Object post = function.prepareDelete(map, key, previous);
                return new Pair<Object, Object>(pre, post);
            }

            // The element-based and whole-map hooks forward unchanged to the wrapped function.
            @Override
            public void afterInsert(Multimap<? extends K, ? extends V, ? extends L> map, K key, V value, boolean touched, Object hookData) {
                function.afterInsert(map, key, value, touched, hookData);
            }

            @Override
            public void afterDelete(Multimap<? extends K, ? extends V, ? extends L> map, Object key, Object removed, boolean touched, Object hookData) {
                function.afterDelete(map, key, removed, touched, hookData);
            }

            @Override
            public Object prepareInsert(Multimap<? extends K, ? extends V, ? extends L> map, K key, V value) {
                return function.prepareInsert(map, key, value);
            }

            @Override
            public Object prepareDelete(Multimap<? extends K, ? extends V, ? extends L> map, Object key, Object value) {
                return function.prepareDelete(map, key, value);
            }

            @Override
            public void afterClear(Map<? extends K, ? extends L> map, Object hookData) {
                function.afterClear(map, hookData);
            }

            @Override
            public void afterPut(Map<? extends K, ? extends L> map, K key, L previous, L old, Object hookData) {
                function.afterPut(map, key, previous, old, hookData);
            }

            @Override
            public void afterRemove(Map<? extends K, ? extends L> map, Object key, L value, Object hookData) {
                function.afterRemove(map, key, value, hookData);
            }

            @Override
            public Object prepareClear(Map<? extends K, ? extends L> map) {
                return function.prepareClear(map);
            }

            @Override
            public Object preparePut(Map<? extends K, ? extends L> map, K key, L value) {
                return function.preparePut(map, key, value);
            }

            @Override
            public Object prepareRemove(Map<? extends K, ? extends L> map, Object key) {
                return function.prepareRemove(map, key);
            }
            
        };
    }
    
    /**
     * List is checked first, so an object that is both a List and a Set gets the List decorator.
     * That decorator needs a ListListener, which is why the listener goes through wrapCollection.
     * SortedSet is checked before Set, and anything else falls back to the decorator registered
     * for Collection.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <E> Collection<E> decorateCollection(Collection<E> collection, CollectionListener<? super E> listener) {
        if (collection instanceof List) {
            return decorateList((List<E>)collection, wrapCollection(listener));
        }
        if (collection instanceof Set) {
            if (collection instanceof SortedSet) {
                return decorateSortedSet((SortedSet<E>) collection, listener);
            }
            return decorateSet((Set<E>) collection, listener);
        }
        return (Collection<E>) (getCollectionDecorator(Collection.class)).filter((Collection)collection, (CollectionListener)listener);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <E> Set<E> decorateSet(Set<E> set, CollectionListener<? super E> listener) {
        // Sends sorted sets to the SortedSet decorator even when the caller asks for a plain Set
        // decoration.
        if (set instanceof SortedSet) {
            return decorateSortedSet((SortedSet<E>) set, listener);
        }
        return (Set<E>) (getCollectionDecorator(Set.class)).filter((Set)set, (CollectionListener)listener);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <E> SortedSet<E> decorateSortedSet(SortedSet<E> set, CollectionListener<? super E> listener) {
        return (SortedSet<E>) (getCollectionDecorator(SortedSet.class)).filter((SortedSet)set, (CollectionListener)listener);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <E> List<E> decorateList(List<E> collection, ListListener<? super E> listener) {
        // The raw casts get around the generic bounds; the element types are not checked at
        // runtime.
        return (List<E>) getCollectionDecorator(List.class).filter((List)collection, (ListListener)listener);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <K, V> Map<K, V> decorateMap(Map<K, V> map, MapHooks<? super K, ? super V> listener) {
        // Sorted maps are sent to the SortedMap decorator so that the result still offers the
        // sorted operations.
        if (map instanceof SortedMap) {
            return decorateSortedMap((SortedMap<K, V>) map, listener);
        }
        return (Map<K, V>) (getMapDecorator(Map.class)).decorate((Map) map, (MapHooks) listener);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <K, V> SortedMap<K, V> decorateSortedMap(SortedMap<K, V> map, MapHooks<? super K, ? super V> listener) {
        return (SortedMap<K, V>) (getMapDecorator(SortedMap.class)).decorate((SortedMap) map, (MapHooks) listener);
    }

    /**
     * Throws NoSuchElementException when nothing is registered under the exact class name. The
     * cast to the requested type parameters is unchecked.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <V, C extends Collection<V>>
    CollectionFilter<V, C> getCollectionDecorator(Class<C> collectionType) {
        CollectionFilter<V, C> decorator = (CollectionFilter) collectionDecorators.get(collectionType.getName());
        if (decorator == null) {
            throw new NoSuchElementException();
        }
        return decorator;
    }
    
    /**
     * Null arguments throw NullPointerException. An existing entry for the same class name is
     * replaced.
     */
    @SuppressWarnings("unchecked")
    public static <E, C extends Collection<E>> void registerCollectionDecorator(Class<C> c, CollectionFilter<E, C> df) {
        if (c == null || df == null) {
            throw new NullPointerException();
        }
        collectionDecorators.put(c.getName(), df);
    }
    
    /**
     * Looks up by exact class name and throws NoSuchElementException when nothing is registered.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <K, V, M extends Map<K, V>> MapDecorator<K, V, M> getMapDecorator(Class<M> mapType) {
        MapDecorator<K, V, M> decorator = (MapDecorator) mapDecorators.get(mapType.getName());
        if (decorator == null) {
            throw new NoSuchElementException();
        }
        return decorator;
    }

    public static <K, V, M extends Map<K, V>> void registerMapDecorator(Class<M> c, MapDecorator<K, V, M> df) {
        if (c == null || df == null) {
            throw new NullPointerException();
        }
        mapDecorators.put(c.getName(), df);
    }

    /**
     * Both classes are needed to build the key, so a multimap type registered only with other
     * collection types still throws NoSuchElementException.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <K, V, C extends Collection<V>, M extends Multimap<K, V, C>> 
    MultimapDecorator<K, V, C, M> getMultimapDecorator(Class<M> multiMapType, Class<C> collectionType) {
        MultimapDecorator<K, V, C, M> decorator = (MultimapDecorator) multimapDecorators.get(registryKey(multiMapType, collectionType));
        if (decorator == null) {
            throw new NoSuchElementException();
        }
        return decorator;
    }

    public static <K, V, C extends Collection<V>, M extends Multimap<K, V, C>> //@formatter:off 
    void  registerMultimapDecorator(Class<M> multimapType, Class<C> collectionType, MultimapDecorator<K, V, C, M> decorator) {//@formatter:on 
        // Any null argument throws NullPointerException before the registry is changed.
        if (collectionType == null || multimapType == null || decorator == null) {
            throw new NullPointerException();
        }
        multimapDecorators.put(registryKey(multimapType, collectionType), decorator);
    }
    
    /**
     * Example: Multimap.class with Set.class gives
     * "com.velmetia.multimap.Multimap/java.util.Set".
     */
    private static <M,C> String registryKey(Class<M> multimap, Class<C> collection) {
        return new StringBuilder(multimap.getName()).append('/').append(collection.getName()).toString();
    }
    static {
        collectionDecorators = new LinkedHashMap<String,CollectionFilter<?, ? extends Collection<?>>>();
        mapDecorators = new LinkedHashMap<String, MapDecorator<?,?, ? extends Map<?, ?>>>();
        multimapDecorators = new LinkedHashMap< //@formatter:off
                String,
                MultimapDecorator<?,?, ? extends Collection<?>, ? extends  Multimap<?,?,?>>
                >();
                //@formatter:on
        // the registries have to exist before init() fills them
        init();
    }
}
