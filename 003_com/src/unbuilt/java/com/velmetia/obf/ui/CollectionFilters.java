/*
 * Filters, transforms and prunes collections, maps and JFace structured selections using Matcher
 * and Transformer objects. The two-argument filter overloads choose a result container shaped like
 * the input: sorted sets and maps keep their comparator, random-access lists get an ArrayList and
 * other lists a LinkedList. They then delegate to the three-argument forms, which pass
 * Transformer.Transformers.identity() into filterAndTransform. The filterAndTransform loops do all
 * the work: a null matcher accepts everything, and each accepted element is transformed before it
 * is added. The remove and retain helpers instead change the given Iterable in place through its
 * iterator, and their selection variants work on a copy.
 */
package com.velmetia.obf.ui;

import com.velmetia.obf.util.Matcher;
import com.velmetia.obf.util.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Provides a number of useful static {@link Matcher} implementations.
 */
public class CollectionFilters {

	/**
	 * Assists in implementing a {@link Matcher} that matches on types.
	 */
	public static class TypeMatcher<E> implements Matcher<Object> {

		/**
		 * Used for the isInstance test and, in CastTransformer, for the cast itself.
		 */
		final Class<E> type;

		/**
		 * Optional extra test for elements that pass the type check; null means every instance of
		 * type matches.
		 */
		final Matcher<? super E> elementMatcher;

		/**
		 * Create a type matcher
		 *
		 * @param type the type to match
		 */
		public TypeMatcher(Class<E> type) {
			this.type = type;
			this.elementMatcher = null;
		}

		/**
		 * Create a type matcher that matches on contents.
		 *
		 * @param type the type to match
		 * @param elementMatcher the matcher for elements.
		 */
		public TypeMatcher(Class<E> type, Matcher<? super E> elementMatcher) {
			this.type = type;
			this.elementMatcher = elementMatcher;
		}

		/**
		 *
		 * @see com.velmetia.obf.util.Matcher#matches(java.lang.Object)
		 */
		public boolean matches(Object object) {
			// The cast runs only after isInstance succeeds, so matchesElement never receives an
			// element of another type; null is never an instance, so a null input returns false.
			return (type.isInstance(object) && matchesElement(type.cast(object)));
		}

		/*
		 * Used to perform additional matching on the element
		 */
		protected boolean matchesElement(E element) {
			return elementMatcher == null || elementMatcher.matches(element);
		}

		/**
		 * @return the element matcher
		 */
		public Matcher<? super E> getElementMatcher() {
			return elementMatcher;
		}

		/**
		 * @return the type
		 */
		public Class<E> getType() {
			return type;
		}
	}

	/**
	 * Matches on non-null arguments.
	 */
	public static class NonNullMatcher implements Matcher<Object> {
		/**
		 * return true iff the object is not null
		 *
		 * @see com.velmetia.obf.util.Matcher#matches(java.lang.Object)
		 */
		public boolean matches(Object object) {
			return object != null;
		}
	}

	/**
	 * Matches map entries by testing the key and the value with separate matchers; a null matcher
	 * on either side accepts any key or value.
	 */
	public static class PairMatcher<K, V> implements Matcher<Map.Entry<K, V>> {
		public PairMatcher(Matcher<? super K> keyMatcher,
				Matcher<? super V> valueMatcher) {
			super();
			this.keyMatcher = keyMatcher;
			this.valueMatcher = valueMatcher;
		}

		private final Matcher<? super K> keyMatcher;
		private final Matcher<? super V> valueMatcher;

		public boolean matchesEntry(Map.Entry<K, V> entry) {
			// A null entry never matches.
			return entry != null
					&& (keyMatcher == null || keyMatcher.matches(entry.getKey()))
					&& (valueMatcher == null || valueMatcher.matches(entry.getValue()));
		}

		public boolean matches(Object object) {
			// Unchecked cast: an object that is not a Map.Entry throws ClassCastException here
			// rather than returning false.
			return matchesEntry((Map.Entry<K, V>) object);
		}

		/**
		 * @return the keyMatcher
		 */
		public Matcher<? super K> getKeyMatcher() {
			return keyMatcher;
		}

		/**
		 * @return the valueMatcher
		 */
		public Matcher<? super V> getValueMatcher() {
			return valueMatcher;
		}
	}

	/**
	 * Pairs the inherited type test with a cast, so one object can serve as both the matcher and
	 * the transformer of a filterAndTransform call.
	 */
	public static class CastTransformer<E, T> extends TypeMatcher<T> implements
			Transformer<E, T> {

		public CastTransformer(Class<T> type) {
			super(type);
		}

		public T transform(E input) {
			// Class.cast passes null through and throws ClassCastException for a non-null input of
			// another type; running matches first keeps every input castable.
			return type.cast(input);
		}
	}

	/**
	 * Builds a new entry by transforming the key and the value independently; the result is a
	 * detached entry, not a view of the input map.
	 */
	public static class EntryTransformer<K1, K2, V1, V2> implements
			Transformer<Map.Entry<K1, V1>, Map.Entry<K2, V2>> {
		public EntryTransformer(
				Transformer<? super K1, ? extends K2> keyTransformer,
				Transformer<? super V1, ? extends V2> valueTransformer) {
			super();
			this.keyTransformer = keyTransformer;
			this.valueTransformer = valueTransformer;
		}

		private final Transformer<? super K1, ? extends K2> keyTransformer;
		private final Transformer<? super V1, ? extends V2> valueTransformer;

		public Map.Entry<K2, V2> transform(Map.Entry<K1, V1> input) {
			if (input == null) {
				return null;
			}
			// Both transforms run eagerly, once per entry, before the new entry is created.
			final K2 transformedKey = keyTransformer.transform(input.getKey());
			final V2 transformedValue = valueTransformer.transform(input.getValue());
			// setValue on the returned entry changes only this entry and never writes back to any
			// map.
			return new Map.Entry<K2, V2>() {

				private final K2 key;

				private V2 value;

				{
					this.key = transformedKey;
					this.value = transformedValue;
				}

				public K2 getKey() {
					return key;
				}

				public V2 getValue() {
					return value;
				}

				public V2 setValue(V2 value) {
					V2 oldValue = this.value;
					this.value = value;
					return oldValue;
				}

				@Override
				public boolean equals(Object obj) {
					if (obj == this) {
						return true;
					}
					if (obj == null) {
						return false;
					}
					if (obj instanceof Map.Entry<?, ?>) {
						Map.Entry<?, ?> other = ((Map.Entry<?, ?>) obj);
						// Equality follows the Map.Entry contract, so this entry equals any other
						// entry that has an equal key and an equal value.
						return (key == null ? other.getKey() == null : key.equals(other.getKey()))
								&& (value == null ? other.getValue() == null
										: value.equals(other.getValue()));
					}
					return false;
				}

				@Override
				public int hashCode() {
					// XOR of the key and value hashes, counting null as 0; for example, key hash 6
					// and value hash 3 give 6 ^ 3 = 5.
					return (key == null ? 0 : key.hashCode())
							^ (value == null ? 0 : value.hashCode());
				}
			};
		}

		/**
		 * @return the keyTransformer
		 */
		public Transformer<? super K1, ? extends K2> getKeyTransformer() {
			return keyTransformer;
		}

		/**
		 * @return the valueTransformer
		 */
		public Transformer<? super V1, ? extends V2> getValueTransformer() {
			return valueTransformer;
		}
	}

	/**
	 * A SortedSet input gives a TreeSet with the same comparator, so the result keeps the input's
	 * ordering; any other set gives a HashSet.
	 */
	public static <E> Set<E> filter(Set<E> allElements, Matcher<? super E> filter) {
		return filter(
				allElements,
				allElements instanceof SortedSet
						? new TreeSet<E>(((SortedSet<E>) allElements).comparator())
						: new HashSet<E>(),
				filter);
	}

	/**
	 * Element order is kept in both cases; only the list implementation depends on whether the
	 * input is RandomAccess.
	 */
	public static <E> List<E> filter(
			List<E> allElements,
			Matcher<? super E> criteria) {
		return filter(allElements,
				allElements instanceof RandomAccess
						? new ArrayList<E>()
						: new LinkedList<E>(),
				criteria);
	}

	public static <E> Collection<E> filter(
			Collection<E> allElements,
			Matcher<? super E> criteria) {
		// Dispatches on the runtime type so that sets and lists get containers shaped like their
		// input; any other collection is collected into an ArrayList.
		return allElements instanceof Set<?>
				? filter((Set<E>) allElements, criteria)
				: allElements instanceof List<?>
						? filter((List<E>) allElements, criteria)
						: filter(
								allElements,
								new ArrayList<E>(),
								criteria);
	}

	public static <K, V> Map<K, V> filter(
			Map<K, V> map,
			Matcher<? super K> criteria) {
		// The criteria test keys only; values are copied unchanged.
		return filter(map,
				map instanceof SortedMap<?, ?> ? new TreeMap<K, V>(
						((SortedMap<K, V>) map).comparator()) : new HashMap<K, V>(),
				criteria);
	}

	public static <E> IStructuredSelection filter(
			IStructuredSelection selection,
			Matcher<?> matcher, Class<E> type) {
		// Wraps a TypeMatcher for type and the caller's matcher in Matcher.AndMatcher; the kept
		// elements form a new selection in the selection's list order.
		List<E> elements = filter(
				selection.toList(),
				new Matcher.AndMatcher<E>(
						new TypeMatcher<E>(type),
						(Matcher<? super E>) matcher));
		return new StructuredSelection(elements);
	}

	public static <E, C extends Collection<? super E>> C filter(
			Collection<E> allElements,
			C filteredElements,
			Matcher<? super E> criteria) {
		// Routing through filterAndTransform keeps the loop over elements in a single place.
		return filterAndTransform(
				allElements,
				filteredElements,
				criteria,
				Transformer.Transformers.<E> identity());
	}

	public static <K, V, M extends Map<? super K, ? super V>> M filter(
			Map<K, V> allElements,
			M filteredElements,
			Matcher<? super K> criteria) {
		return filterAndTransform(allElements, filteredElements, criteria,
				Transformer.Transformers.<K> identity(),
				Transformer.Transformers.<V> identity());
	}

	public static <E, T> Set<T> filterAndTransform(
			Set<E> allElements,
			Matcher<? super E> filter,
			Transformer<? super E, ? extends T> transform) {
		// The result is always a HashSet, even for sorted input, because the input comparator
		// orders E values while the results are of type T; two elements that transform to equal
		// values collapse into one.
		return filterAndTransform(allElements, new HashSet<T>(), filter,
				transform);
	}

	public static <E, T> List<T> filterAndTransform(
			List<E> allElements,
			Matcher<? super E> criteria,
			Transformer<? super E, ? extends T> transform) {
		return filterAndTransform(allElements,
				allElements instanceof RandomAccess
						? new ArrayList<T>()
						: new LinkedList<T>(),
				criteria, transform);
	}

	public static <E, T> Collection<T> filterAndTransform(
			Collection<E> allElements,
			Matcher<? super E> criteria,
			Transformer<? super E, ? extends T> transform) {
		// A collection that is neither a Set nor a List is first copied into an ArrayList, so the
		// List overload produces an ArrayList result.
		return allElements instanceof Set<?>
				? filterAndTransform(
						(Set<E>) allElements,
						criteria,
						transform)
				: allElements instanceof List<?>
						? filterAndTransform(
								(List<E>) allElements,
								criteria,
								transform)
						: filterAndTransform(
								new ArrayList<E>(
										allElements),
								criteria,
								transform);
	}

	public static <K1, V1, K2, V2> Map<K2, V2> filterAndTransform(
			Map<K1, V1> allElements,
			Matcher<? super K1> filter,
			Transformer<? super K1, ? extends K2> keyTransform,
			Transformer<? super V1, ? extends V2> valueTransform) {
		// The result is a HashMap; if two accepted keys transform to equal keys, the later one in
		// the input's iteration order overwrites the earlier.
		return filterAndTransform(allElements, new HashMap<K2, V2>(),
				filter, keyTransform, valueTransform);
	}

	public static <K1, V1, K2, V2> Map<K2, V2> filterAndTransform(
			Map<K1, V1> allElements,
			Matcher<? super K1> criteria,
			Transformer<Map.Entry<? super K1, ? super V1>, Map.Entry<? extends K2, ? extends V2>> transform) {
		return filterAndTransform(allElements, new HashMap<K2, V2>(),
				criteria, transform);
	}

	public static <E, T> IStructuredSelection filterAndTransform(
			IStructuredSelection selection,
			Matcher<?> matcher, Class<E> type,
			Transformer<? super E, ? extends T> transformer) {
		// With a null matcher only the TypeMatcher is applied, so every instance of type is kept
		// and transformed.
		List<T> elements = filterAndTransform(
				selection.toList(),
				matcher == null
						? new TypeMatcher<E>(type)
						: new Matcher.AndMatcher<E>(
								new TypeMatcher<E>(type),
								(Matcher<? super E>) matcher),
				transformer);
		return new StructuredSelection(elements);
	}

	public static <E, T, C extends Collection<? super T>> C filterAndTransform(
			Collection<E> allElements,
			C filteredElements,
			Matcher<? super E> filter,
			Transformer<? super E, ? extends T> transform) {
		for (E element : allElements) {
			// A null filter accepts every element; only accepted elements are transformed, and a
			// Set target drops results equal to ones already added.
			if (filter != null && !filter.matches(element)) {
				continue;
			}
			filteredElements.add(transform.transform(element));
		}
		return filteredElements;
	}

	public static <K1, V1, K2, V2, M extends Map<? super K2, ? super V2>> M filterAndTransform(
			Map<K1, V1> allElements, M filteredElements, Matcher<? super K1> filter,
			Transformer<? super K1, ? extends K2> keyTransform,
			Transformer<? super V1, ? extends V2> valueTransform) {
		for (java.util.Map.Entry<K1, V1> element : allElements.entrySet()) {
			// Only the key decides; rejected entries never reach either transform.
			if (filter != null && !filter.matches(element.getKey())) {
				continue;
			}
			filteredElements.put(
					keyTransform.transform(element.getKey()),
					valueTransform.transform(element.getValue()));
		}
		return filteredElements;
	}

	public static <K1, V1, K2, V2, M extends Map<? super K2, ? super V2>> M filterAndTransform(
			Map<K1, V1> allElements,
			M filteredElements,
			Matcher<? super K1> criteria,
			Transformer<Map.Entry<? super K1, ? super V1>, Map.Entry<? extends K2, ? extends V2>> transform) {
		for (Map.Entry<K1, V1> element : allElements.entrySet()) {
			if (criteria != null && !criteria.matches(element.getKey())) {
				continue;
			}
			// The whole entry goes to one transformer, so the new key may depend on the old value
			// as well as the old key.
			Map.Entry<? extends K2, ? extends V2> entry = transform.transform((Map.Entry<K1, V1>) element);
			filteredElements.put(entry.getKey(), entry.getValue());
		}
		return filteredElements;
	}

	/**
	 * Removes in place through the iterator, so the Iterable must support Iterator.remove; an
	 * unmodifiable one throws UnsupportedOperationException at the first match.
	 */
	public static <E> void removeMatching(Iterable<E> collection, Matcher<E> filter) {
		for (Iterator<E> i = collection.iterator(); i.hasNext();) {
			E element = i.next();
			if (filter.matches(element)) {
				i.remove();
			}
		}
	}

	public static <E> void removeMatchingKeys(Map<E, ?> map, Matcher<E> filter) {
		// Removing from the keySet view removes the whole mapping from the backing map.
		removeMatching(map.keySet(), filter);
	}

	public static <E> IStructuredSelection removeMatching(IStructuredSelection selection, Matcher<E> matcher, Class<E> type) {
		// Removes only instances of type that the matcher accepts; with a null matcher every
		// instance of type goes. The rest come in a new selection; the input selection is not changed.
		List<Object> elements = new ArrayList<Object>(selection.toList());
		removeMatching(elements, new TypeMatcher<E>(type, matcher));
		return new StructuredSelection(elements);
	}

	/**
	 * Removes every element the filter rejects in place, with the same need for Iterator.remove as
	 * removeMatching.
	 */
	public static <E> void retainMatching(Iterable<E> collection, Matcher<E> filter) {
		for (Iterator<E> i = collection.iterator(); i.hasNext();) {
			E element = i.next();
			if (!filter.matches(element)) {
				i.remove();
			}
		}
	}

	public static <E> void retainMatchingKeys(Map<E, ?> map, Matcher<E> filter) {
		// Mappings whose keys fail the filter are dropped from the map itself through the backing
		// keySet.
		retainMatching(map.keySet(), filter);
	}

	public static <E> IStructuredSelection retainMatching(IStructuredSelection selection, Matcher<E> matcher,
			Class<E> type) {
		// Keeps only instances of type that the matcher accepts; elements of any other type are
		// removed too. The kept ones come in a new selection; the input selection is not changed.
		List<Object> elements = new ArrayList<Object>(selection.toList());
		retainMatching(elements, new TypeMatcher<E>(type, matcher));
		return new StructuredSelection(elements);
	}
}
