package com.velmetia.multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * UniqueList keeps its elements unique. Adding or setting an element that is
 * already contained moves it to the requested position instead of storing it
 * twice. A LinkedHashSet tracks the contained elements.
 * 
 * @see BiMap
 * 
 * @param <V>
 *            value type contained by the list.
 */
public class UniqueList<V> implements List<V> {
	/**
	 * Both markers are negative so they never collide with a real index; NOT_FOUND equals what
	 * indexOf returns for a missing element.
	 */
	private final static int FOUND = -2;
	private final static int NOT_FOUND = -1;
	/**
	 * When no set is tracked, findIndex searches linearly until the list reaches this size, then
	 * builds the set.
	 */
	private final static int MAX_LINEAR_SIZE = 15;

	final List<V> list;

	/**
	 * Tracks contained elements (for efficiency)
	 */
	Set<V> elements = new LinkedHashSet();

	/**
	 * The list this one is a view of, or null; its set follows the changes made through the view
	 */
	private UniqueList<V> parent;

	/**
	 * Constructs an empty list.
	 */
	public UniqueList() {
		list = new ArrayList<V>();
	}

	/**
	 * Creates a list from the list passed in, dropping duplicates from it
	 * 
	 * @param c
	 */
	public UniqueList(List<V> c) {
		// The passed list is edited in place to drop later duplicates and then becomes the backing
		// list.
		list = deduplicate(c);
	}

	private UniqueList(UniqueList<V> list, int fromIndex, int toIndex) {
		this.list = list.list.subList(fromIndex, toIndex);
		// The view tracks its own set, built from the elements in the range. What it adds or drops
		// is added to or dropped from the parent's set too, and an element that the parent holds
		// outside the range cannot be added.
		elements = new LinkedHashSet<V>(this.list);
		parent = list;
	}

	private final List<V> deduplicate(List<V> c) {
		for (Iterator<V> iterator = c.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			if (!elements.add((V) o)) {
				iterator.remove();
			}
		}
		return c;
	}

	public void add(int index, V newValue) {
		// findIndex already adds a new value to the set, so the NOT_FOUND branch must insert it.
		int oldIndex = findIndex(newValue);

		if (oldIndex == NOT_FOUND) { // new value
			list.add(index, newValue);
		} else { // already exists
			if (oldIndex == FOUND) { // present, index not known yet
				oldIndex = list.indexOf(newValue);
			}
			if (oldIndex == index) { // cannot make unique, and already at index
				return;
			}

			list.add(index, newValue);
			// Inserting first shifts an old copy at or after index one place right. Example:
			// [a,b,c], add(0,c) gives [c,a,b,c], then removing index 3 gives [c,a,b]; add(2,a)
			// gives [a,b,a,c], then removing index 0 gives [b,a,c].
			if (oldIndex < index) {
				list.remove(oldIndex);

			} else {
				list.remove(oldIndex + 1);
			}
		}

	}

	/**
	 * find index of requested element. If the element is tracked in the set,
	 * this function returns FOUND without looking up its index.
	 * 
	 * Returns NOT_FOUND if the element is not present; a view then tracks it in its parent too
	 * 
	 * Returns real index if found by a linear search.
	 * 
	 * @param o
	 * @return NOT_FOUND, FOUND or index
	 */
	final int findIndex(V o) {
		// short circuit based on internal list growth.
		if (elements != null) {
			// Adding to the set is the membership test, so on NOT_FOUND the value is already
			// tracked.
			if (!elements.add(o)) {
				return FOUND;
			}
			if (parent != null && parent.findIndex(o) != NOT_FOUND) {
				elements.remove(o);
				throw new IllegalArgumentException("held outside this sub-list: " + o);
			}
			return NOT_FOUND;
		} else if (list.size() == MAX_LINEAR_SIZE) {
			// upgrade for efficiency
			elements = new LinkedHashSet<V>(list);
			return elements.add(o) ? NOT_FOUND : FOUND;
		} else {
			return list.indexOf(o);
		}
	}

	public boolean add(V newValue) {
		int oldIndex = findIndex(newValue);
		if (oldIndex == NOT_FOUND) {
			list.add(newValue);
			return true;
		} else if (oldIndex == FOUND) {
			// An existing value is moved to the end; when it is already last the list is unchanged
			// and false is returned.
			if (!nullSafeEquals(newValue, list.get(list.size() - 1))) {
				list.remove(newValue);
				list.add(newValue);
				return true;
			} else {
				return false;
			}
		} else if (oldIndex == list.size() - 1) {
			return false;
		} else {
			list.remove(oldIndex);
			list.add(newValue);
			return true;
		}
	}

	static final boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == o2) { // includes null==null
			return true;
		} else if (o1 == null) {
			return false;
		} else {
			return o1.equals(o2);
		}
	}

	public boolean addAll(Collection<? extends V> c) {
		boolean ret = false;
		for (V val : c) {
			if (add(val)) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean addAll(int index, Collection<? extends V> c) {
		boolean ret = false;
		for (V val : c) {
			int oldIndex = findIndex(val);
			if (oldIndex == NOT_FOUND) {
				list.add(index++, val);
				ret = true;
				continue;
			}
			if (oldIndex == FOUND) {
				oldIndex = list.indexOf(val);
			}
			// An old copy before index shifts the inserted value to index-1, so index stays put;
			// an old copy after index leaves it at index, so index advances.
			if (oldIndex == index) {
				index++;
				continue;
			}
			ret = true;
			list.add(index, val);
			if (oldIndex < index) {
				list.remove(oldIndex);
			} else {
				list.remove(oldIndex + 1);
				index++;
			}
		}
		return ret;
	}

	public void clear() {
		if (parent != null) {
			parent.removeAllFromSet(elements);
		}
		list.clear();
		if (elements != null) {
			elements.clear();
		}
	}

	public boolean contains(Object o) {
		if (elements == null) {
			return list.contains(o);
		} else {
			return elements.contains(o);
		}
	}

	public boolean containsAll(Collection<?> c) {
		if (elements == null) {
			return list.containsAll(c);
		} else {
			return elements.containsAll(c);
		}
	}

	public boolean equals(Object o) {
		return list.equals(o);
	}

	public V get(int index) {
		return list.get(index);
	}

	public int hashCode() {
		return list.hashCode();
	}

	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public Iterator<V> iterator() {
		return new UniqueIterator();
	}

	final class UniqueIterator implements Iterator<V> {
		private final Iterator<V> iterator;
		private V last;

		UniqueIterator() {
			iterator = list.iterator();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public V next() {
			return last = iterator.next();
		}

		public void remove() {
			iterator.remove();
			// Keeps the set in step with removals made through the iterator.
			untrack(last);
			last = null;
		}
	}

	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	public ListIterator<V> listIterator() {
		return new UniqueListIterator(list.listIterator());
	}

	private final class UniqueListIterator implements ListIterator<V> {
		private ListIterator<V> iterator;
		private V last;
		private int lastIndex = -1;

		UniqueListIterator(ListIterator<V> iterator) {
			this.iterator = iterator;
		}

		public void add(V newValue) {
			int oldIndex = findIndex(newValue);

			// With only FOUND known, the move is done by the list's add and the iterator is
			// reopened just after the value, because the old cursor position is no longer valid.
			if (oldIndex == FOUND) {
				int index = nextIndex();
				UniqueList.this.add(index, newValue);
				this.iterator = iteratorAt(newValue, index, true);
			} else if (oldIndex == NOT_FOUND) { // new value
				iterator.add(newValue);
			} else { // already exists
				// Same shift rule as add(int, V); the iterator is reopened just after the moved
				// value.
				int index = nextIndex();
				if (oldIndex == index) { // cannot make unique, and already at index
				} else {
					iterator.add(newValue);
					if (oldIndex < index) {
						list.remove(oldIndex);
						iterator = list.listIterator(index);
					} else {
						list.remove(oldIndex + 1);
						iterator = list.listIterator(index + 1);
					}
				}
			}
			// A later set requires a new next or previous, so set throws IllegalStateException
			// until then.
			lastIndex = -1;
			last = null;
		}

		private ListIterator<V> iteratorAt(V value, int index,
				boolean rewindToFirst) {
			ListIterator<V> iterator= list.listIterator(index);
			if (iterator.hasNext()) {
				V actuallyNext = iterator.next();
				// The element is stepped over only if it is the very object just placed at index;
				// an equal but different object is not.
				if (actuallyNext != value) { // identity check
					iterator.previous();
					// The value then sits just before index; step over it so it is the last
					// element returned.
					iterator.previous();
					iterator.next();
				}
			} else {
				// At the end of the list the value sits just before index too.
				iterator.previous();
				iterator.next();
			}
			if (rewindToFirst) {
				lastIndex = iterator.nextIndex() - 1;
			} else {
				iterator.previous();

				lastIndex = iterator.nextIndex();
			}
			return iterator;
		}
		public boolean hasNext() {
			return iterator.hasNext();
		}

		public boolean hasPrevious() {
			return iterator.hasPrevious();
		}

		public V next() {
			last = iterator.next();
			// Remembers where the returned element sits, so set can find it.
			lastIndex = nextIndex() - 1;
			return last;
		}

		public int nextIndex() {
			return iterator.nextIndex();
		}

		public V previous() {
			last = iterator.previous();
			lastIndex = previousIndex() + 1;
			return last;
		}

		public int previousIndex() {
			return iterator.previousIndex();
		}

		public void remove() {
			iterator.remove();
			untrack(last);
			last = null;
			lastIndex = -1;
		}

		public void set(V newValue) {
			final int mIndex = lastIndex;
			// Set is only allowed after next or previous, with no add or remove since.
			if (mIndex == -1) {
				throw new IllegalStateException();
			}
			// Setting an equal value changes nothing.
			if (UniqueList.nullSafeEquals(last, newValue)) {
				return;
			}
			int oldIndex = findIndex(newValue);

			if (oldIndex == FOUND) { // present, index not known

				boolean rewindToFirst = mIndex == previousIndex();

				UniqueList.this.set(mIndex, newValue);

				iterator = iteratorAt(newValue, mIndex, rewindToFirst);
			} else if (oldIndex == -1) {
				iterator.set(newValue);
				untrack(last);
			} else { // now = the same value as elsewhere in the set.
				iterator.set(newValue);
				list.remove(oldIndex);
				untrack(last);
				// After the old copy is removed, the new value sits at mIndex-1 when that copy
				// came before it, and at mIndex otherwise. The iterator is reopened just after it.
				if (oldIndex < mIndex) {
					iterator = list.listIterator(mIndex);
					lastIndex -= 1;
				} else {
					iterator = list.listIterator(mIndex + 1);
				}
			}
			last = newValue;
		}

		/**
		 * Positions a list iterator at the specified index
		 * 
		 */
		private ListIterator<V> listIteratorAt(int index) {
			ListIterator<V> iterator;
			if (lastIndex == -1) {
				lastIndex = index;
				return listIterator(index);
			} else if (lastIndex == previousIndex()) {
				iterator = listIterator(index);
				iterator.next();
			} else {
				iterator = listIterator(index + 1);
				iterator.previous();
			}
			lastIndex = index;
			return iterator;
		}
	}

	public ListIterator<V> listIterator(int index) {
		return new UniqueListIterator(list.listIterator(index));
	}

	public V remove(int index) {
		V removed = list.remove(index);
		untrack(removed);
		return removed;
	}

	final boolean untrack(Object removed) {
		// A view drops what it held from its parent's set too.
		boolean untracked = elements == null || elements.remove(removed);
		if (untracked && parent != null) {
			parent.untrack(removed);
		}
		return untracked;
	}

	public boolean remove(Object o) {
		// The list is only searched when the set reports the element as present.
		if (untrack(o)) {
			return list.remove(o);
		} else {
			return false;
		}
	}

	private boolean removeAllFromSet(Collection<?> c) {
		if (parent != null) {
			// Only what this view held leaves the parent's set; the rest of c may sit outside it.
			List<Object> held = new ArrayList<Object>(c);
			held.retainAll(elements);
			parent.removeAllFromSet(held);
		}
		if (elements != null) {
			return elements.removeAll(c);
		}
		return true;
	}

	public boolean removeAll(Collection<?> c) {
		// The backing list is only changed when the set reported a change.
		if (removeAllFromSet(c)) {
			return list.removeAll(c);
		}
		return false;
	}

	private boolean retainAllFromSet(Collection<?> c) {
		if (parent != null) {
			List<V> dropped = new ArrayList<V>(elements);
			dropped.removeAll(c);
			parent.removeAllFromSet(dropped);
		}
		if (elements != null) {
			return elements.retainAll(c);
		}
		return true;
	}

	public boolean retainAll(Collection<?> c) {
		if (retainAllFromSet(c)) {
			return list.retainAll(c);
		}
		return false;
	}

	public V set(int index, V newValue) {
		int oldIndex = findIndex(newValue);

		if (oldIndex == NOT_FOUND) {
			V oldValue = list.set(index, newValue);
			untrack(oldValue);
			return oldValue;
		} else if (oldIndex == FOUND) {
			oldIndex = list.indexOf(newValue);
		}
		if (oldIndex == index) { // cannot make unique, and already at
			// index
			return newValue;
		}

		// Example: [a,b,c], set(0,c) gives [c,b,c], removing index 2 gives [c,b], and a is
		// returned.
		V old = list.set(index, newValue);
		list.remove(oldIndex);
		untrack(old);
		return old;
	}

	public int size() {
		return list.size();
	}

	public List<V> subList(int fromIndex, int toIndex) {
		return new UniqueList<V>(this, fromIndex, toIndex);
	}

	public Object[] toArray() {
		return list.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}

}
