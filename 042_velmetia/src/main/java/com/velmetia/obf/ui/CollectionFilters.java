/*
 * Static helpers filter and transform collections, maps and JFace structured selections. The
 * filter methods pick an empty output that matches the input's kind: a sorted input gets a sorted
 * output with the same comparator, and a RandomAccess list gets an ArrayList while other lists get
 * a LinkedList. They then delegate to filterInto or filterMapInto, which call the general
 * transformInto and transformMapInto loops with identity transformers. In those loops a null
 * predicate keeps everything. The remove and retain methods change their argument in place through
 * its iterator, while the selection variants work on a copy and return a new StructuredSelection.
 */
package com.velmetia.obf.ui;

import com.velmetia.obf.problem.Predicate;
import com.velmetia.emf.util.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Collection of utility methods to transform and filter collections using predicates and transformers.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CollectionFilters {

	// A sorted input yields a TreeSet built with the same comparator, so the result keeps the
	// input's order and its notion of equal elements; any other set yields a HashSet.
	public static <E> Set<E> filterSet(Set<E> set, Predicate<? super E> predicate) {
		Set<E> newSet;
		if (set instanceof SortedSet) {
			newSet = new TreeSet<E>(((SortedSet<E>)set).comparator());
		} else {
			newSet = new HashSet<E>();
		}

		return filterInto(set, newSet, predicate);
	}

	// Example: an ArrayList [1, 2, 3, 4] with an "is even" predicate yields a new ArrayList [2,
	// 4], in input order.
	public static <E> List<E> filterList(List<E> list, Predicate<? super E> predicate) {
		List<E> newList;
		if (list instanceof RandomAccess) {
			newList = new ArrayList<E>();
		} else {
			newList = new LinkedList<E>();
		}

		return filterInto(list, newList, predicate);
	}

	// Dispatches on the runtime type; a collection that is neither a Set nor a List is filtered
	// into an ArrayList.
	public static <E> Collection<E> filterCollection(Collection<E> collection, Predicate<? super E> predicate) {
		if (collection instanceof Set) {
			return filterSet((Set)collection, predicate);
		} else if (collection instanceof List) {
			return filterList((List)collection, predicate);
		} else {
			return filterInto(collection, new ArrayList<E>(), predicate);
		}
	}

	// The predicate sees only keys, and values of kept keys are copied unchanged.
	public static <K, V> Map<K, V> filterMap(Map<K, V> map, Predicate<? super K> predicate) {
		Map<K, V> newMap;
		if (map instanceof SortedMap) {
			newMap = new TreeMap<K, V>(((SortedMap)map).comparator());
		} else {
			newMap = new HashMap<K, V>();
		}

		return filterMapInto(map, newMap, predicate);
	}

	// An element is kept only if it is an instance of clazz and also passes the given predicate;
	// the result keeps the selection's order.
	public static <E> IStructuredSelection filterSelection(IStructuredSelection selection, Predicate<?> predicate,
			Class<E> clazz) {
		Predicate<Object> combinedPredicate = new Predicate.Conjunction(new InstanceOfPredicate<E>(clazz),
				(Predicate)predicate);
		return new StructuredSelection(filterList(selection.toList(), combinedPredicate));
	}

	// Adds to the caller's output, which may already hold elements, and returns that same object.
	public static <E, C extends Collection<? super E>> C filterInto(Collection<E> collection, C output,
			Predicate<? super E> predicate) {
		return transformInto(collection, output, predicate, Transformer.IdentityTransformer.identity());
	}

	public static <K, V, M extends Map<? super K, ? super V>> M filterMapInto(Map<K, V> map, M output,
			Predicate<? super K> predicate) {
		return transformMapInto(map, output, predicate, Transformer.IdentityTransformer.identity(), Transformer.IdentityTransformer.identity());
	}

	// The output is always a HashSet, even for sorted input, so transformed values that are equal
	// collapse: {1, 2, 3} mapped by x/2 gives {0, 1}.
	public static <E, T> Set<T> transformSet(Set<E> set, Predicate<? super E> predicate,
			Transformer<? super E, ? extends T> transformer) {
		return transformInto(set, new HashSet<T>(), predicate, transformer);
	}

	public static <E, T> List<T> transformList(List<E> list, Predicate<? super E> predicate,
			Transformer<? super E, ? extends T> transformer) {
		List<T> newList;
		if (list instanceof RandomAccess) {
			newList = new ArrayList<T>();
		} else {
			newList = new LinkedList<T>();
		}

		return transformInto(list, newList, predicate, transformer);
	}

	// A collection that is neither a Set nor a List is first copied into an ArrayList, so its
	// result is a list.
	public static <E, T> Collection<T> transformCollection(Collection<E> collection,
			Predicate<? super E> predicate, Transformer<? super E, ? extends T> transformer) {
		if (collection instanceof Set) {
			return transformSet((Set)collection, predicate, transformer);
		} else if (collection instanceof List) {
			return transformList((List)collection, predicate, transformer);
		} else {
			return transformList(new ArrayList<E>(collection), predicate, transformer);
		}
	}

	// When two kept keys transform to the same new key, the entry met later in the map's iteration
	// overwrites the earlier one.
	public static <K1, V1, K2, V2> Map<K2, V2> transformMap(Map<K1, V1> map, Predicate<? super K1> predicate,
			Transformer<? super K1, ? extends K2> keyTransformer, Transformer<? super V1, ? extends V2> valueTransformer) {
		return transformMapInto(map, new HashMap<K2, V2>(), predicate, keyTransformer, valueTransformer);
	}

	public static <K1, V1, K2, V2> Map<K2, V2> transformEntries(Map<K1, V1> map, Predicate<? super K1> predicate,
			Transformer<Map.Entry<? super K1, ? super V1>, Map.Entry<? extends K2, ? extends V2>> transformer) {
		return transformEntriesInto(map, new HashMap<K2, V2>(), predicate, transformer);
	}

	// Unlike filterSelection, a null predicate is handled here by testing only the type.
	public static <E, T> IStructuredSelection transformSelection(IStructuredSelection selection,
			Predicate<?> predicate, Class<E> clazz, Transformer<? super E, ? extends T> transformer) {
		Predicate<Object> combinedPredicate = predicate == null ? new InstanceOfPredicate<E>(clazz)
				: new Predicate.Conjunction(new InstanceOfPredicate<E>(clazz), (Predicate)predicate);
		return new StructuredSelection(transformList(selection.toList(), combinedPredicate, transformer));
	}

	// The transformer is applied only to elements the predicate keeps, so it never sees rejected
	// ones.
	public static <E, T, C extends Collection<? super T>> C transformInto(Collection<E> collection, C output,
			Predicate<? super E> predicate, Transformer<? super E, ? extends T> transformer) {
		for (E element : collection) {
			if (predicate == null || predicate.test(element)) {
				output.add(transformer.transform(element));
			}
		}

		return output;
	}

	public static <K1, V1, K2, V2, M extends Map<? super K2, ? super V2>> M transformMapInto(Map<K1, V1> map,
			M output, Predicate<? super K1> predicate, Transformer<? super K1, ? extends K2> keyTransformer,
			Transformer<? super V1, ? extends V2> valueTransformer) {
		for (Map.Entry<K1, V1> entry : map.entrySet()) {
			if (predicate == null || predicate.test(entry.getKey())) {
				output.put(keyTransformer.transform(entry.getKey()), valueTransformer.transform(entry.getValue()));
			}
		}

		return output;
	}

	public static <K1, V1, K2, V2, M extends Map<? super K2, ? super V2>> M transformEntriesInto(Map<K1, V1> map,
			M output, Predicate<? super K1> predicate,
			Transformer<Map.Entry<? super K1, ? super V1>, Map.Entry<? extends K2, ? extends V2>> transformer) {
		for (Map.Entry<K1, V1> entry : map.entrySet()) {
			if (predicate == null || predicate.test(entry.getKey())) {
				Map.Entry<? extends K2, ? extends V2> newEntry = transformer.transform(entry);
				output.put(newEntry.getKey(), newEntry.getValue());
			}
		}

		return output;
	}

	// Works in place through Iterator.remove, so the iterable must support removal, or the
	// iterator throws UnsupportedOperationException on the first match.
	public static <E> void removeMatching(Iterable<E> list, Predicate<E> predicate) {
		for (Iterator<E> iterator = list.iterator(); iterator.hasNext();) {
			if (predicate.test(iterator.next())) {
				iterator.remove();
			}
		}
	}

	// Removing from the keySet view also removes the matching entries from the map itself.
	public static <E> void removeMatchingKeys(Map<E, ?> map, Predicate<E> predicate) {
		removeMatching(map.keySet(), predicate);
	}

	// Elements that are not of clazz never match, so they are kept, in a new selection; the input
	// selection is not changed.
	public static <E> IStructuredSelection removeMatchingSelection(IStructuredSelection selection, Predicate<E> predicate,
			Class<E> clazz) {
		List elements = new ArrayList(selection.toList());
		removeMatching(elements, new InstanceOfPredicate<E>(clazz, predicate));
		return new StructuredSelection(elements);
	}

	public static <E> void retainMatching(Iterable<E> list, Predicate<E> predicate) {
		for (Iterator<E> iterator = list.iterator(); iterator.hasNext();) {
			if (!predicate.test(iterator.next())) {
				iterator.remove();
			}
		}
	}

	public static <E> void retainMatchingKeys(Map<E, ?> map, Predicate<E> predicate) {
		retainMatching(map.keySet(), predicate);
	}

	// Elements that are not of clazz never match, so they are removed; the kept ones come in a new
	// selection, and the input selection is not changed.
	public static <E> IStructuredSelection retainMatchingSelection(IStructuredSelection selection, Predicate<E> predicate,
			Class<E> clazz) {
		List elements = new ArrayList(selection.toList());
		retainMatching(elements, new InstanceOfPredicate<E>(clazz, predicate));
		return new StructuredSelection(elements);
	}

	// The type check runs first, so the cast never fails; null is never an instance, so null
	// elements never match.
	public static class InstanceOfPredicate<E> implements Predicate<Object> {

		final Class<E> type;
		final Predicate<? super E> predicate;

		public InstanceOfPredicate(Class<E> type) {
			this.type = type;
			this.predicate = null;
		}

		public InstanceOfPredicate(Class<E> type, Predicate<? super E> predicate) {
			this.type = type;
			this.predicate = predicate;
		}

		public boolean test(Object element) {
			return type.isInstance(element) && matchesElement(type.cast(element));
		}

		/**
		 * Hook that subclasses can override to add their own test after the type check has passed.
		 */
		protected boolean matchesElement(E element) {
			return predicate == null || predicate.test(element);
		}

		public Predicate<? super E> getPredicate() {
			return predicate;
		}

		public Class<E> getType() {
			return type;
		}

	}

	public static class NotNullPredicate implements Predicate<Object> {
		public boolean test(Object object) {
			return object != null;
		}
	}

	// Can serve both as a predicate that checks the type and as a transformer; transform casts
	// with Class.cast, which throws ClassCastException for a wrong type and passes null through.
	public static class CastTransformer<E, T> extends InstanceOfPredicate<T> implements Transformer<E, T> {
		public CastTransformer(Class<T> type) {
			super(type);
		}

		public T transform(E object) {
			return type.cast(object);
		}
	}

	// A null entry never matches, while a null key or value predicate accepts any key or value.
	public static class EntryPredicate<K, V> implements Predicate<Entry<K, V>> {
		private final Predicate<? super K> keyPredicate;
		private final Predicate<? super V> valuePredicate;

		public EntryPredicate(Predicate<? super K> keyPredicate, Predicate<? super V> valuePredicate) {
			this.keyPredicate = keyPredicate;
			this.valuePredicate = valuePredicate;
		}

		public boolean matches(Map.Entry<K, V> entry) {
			return entry != null && (keyPredicate == null || keyPredicate.test(entry.getKey()))
					&& (valuePredicate == null || valuePredicate.test(entry.getValue()));
		}

		public Predicate<? super K> getKeyPredicate() {
			return keyPredicate;
		}

		public Predicate<? super V> getValuePredicate() {
			return valuePredicate;
		}

		public boolean test(Entry<K, V> object) {
			return matches(object);
		}
	}

	// Builds a new, detached entry from the transformed key and value, so setValue on it changes
	// only that copy and not the source map.
	public static class EntryTransformer<K1, K2, V1, V2> implements Transformer<Entry<K1, V1>, Entry<K2, V2>> {
		private final Transformer<? super K1, ? extends K2> keyTransformer;
		private final Transformer<? super V1, ? extends V2> valueTransformer;

		public EntryTransformer(Transformer<? super K1, ? extends K2> keyTransformer,
				Transformer<? super V1, ? extends V2> valueTransformer) {
			this.keyTransformer = keyTransformer;
			this.valueTransformer = valueTransformer;
		}

		public Entry<K2, V2> transform(final Entry<K1, V1> entry) {
			// A null entry maps to null without calling either transformer.
			if (entry == null) {
				return null;
			}

			final K2 newKey = keyTransformer.transform(entry.getKey());
			final V2 newValue = valueTransformer.transform(entry.getValue());
			return new Map.Entry<K2, V2>() {
				private final K2 key;
				private V2 value;

				{
					this.key = newKey;
					this.value = newValue;
				}

				public K2 getKey() {
					return key;
				}

				public V2 getValue() {
					return value;
				}

				public V2 setValue(V2 v) {
					V2 oldValue = value;
					value = v;
					return oldValue;
				}

				// Equal to any Map.Entry with an equal key and value, whatever its class, with
				// nulls compared by identity.
				public boolean equals(Object obj) {
					if (obj == this) {
						return true;
					} else if (obj == null) {
						return false;
					} else if (obj instanceof Map.Entry) {
						Map.Entry<K2, V2> e = (Map.Entry<K2, V2>)obj;
						if ((key == null ? e.getKey() == null : key.equals(e.getKey()))
								&& (value == null ? e.getValue() == null : value.equals(e.getValue()))) {
							return true;
						}
						return false;
					}
					return false;
				}

				// Key hash XOR value hash, with 0 for null, so equal entries of any Map.Entry
				// class get equal hash codes.
				public int hashCode() {
					return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
				}
			};
		}

		public Transformer<? super K1, ? extends K2> getKeyTransformer() {
			return keyTransformer;
		}

		public Transformer<? super V1, ? extends V2> getValueTransformer() {
			return valueTransformer;
		}

		public Entry<K2, V2> apply(Entry<K1, V1> element) {
			return transform(element);
		}
	}
}
