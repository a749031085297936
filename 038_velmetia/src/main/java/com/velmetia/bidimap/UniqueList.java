package com.velmetia.bidimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A List whose elements are unique. Adding an element that is already
 * contained moves it to the requested position instead of duplicating it.<p>
 * 
 * Uniqueness is tracked by a {@link LinkedHashSet} held in <tt>set</tt>.
 * 
 * @param <V> the element type
 */
public class UniqueList<V> implements List<V> {
	/**
	 * Both are negative, so probeIndex can never confuse them with a real list position.
	 */
	private static final int DUPLICATE_INDEX = -2, ADDED_INDEX = -1;
	/** Maintain uniqueness */
	Set<V> set;
	/** The actual list */
	final List<V> list;
	/** The list this one is a view of, or null; its set follows the changes made through the view */
	private UniqueList<V> parent;
	/**
	 * Used only while set is null. When the list holds exactly 15 elements, the set is built from
	 * it on the next probe.
	 */
	private static final int SET_THRESHOLD = 15;

	/**
	 * Create an empty unique list backed by an ArrayList.
	 */
	public UniqueList() {
		set = new LinkedHashSet<V>();
		list = new ArrayList<V>();
	}
	/**
	 * Create a unique list backed by the supplied list, after removing
	 * its duplicates.
	 * @param unquelist the list that backs this list
	 */
	public UniqueList(final List<V> unquelist) {
		set = new LinkedHashSet<V>();
		// The set must exist before dedupe, which fills it. The supplied list is changed in place
		// and becomes the backing list.
		list = dedupe(unquelist);
	}
	/**
	 * For producing List views of the primary list
	 * 
	 * @param other
	 * @param fromIndex
	 * @param toIndex
	 */
	private UniqueList(final UniqueList<V> other, int fromIndex, int toIndex) {
		// The view shares the parent's backing list and builds its own set from the range. What it
		// adds or drops is added to or dropped from the parent's set too, and an element that the
		// parent holds outside the range cannot be added.
		list = other.list.subList(fromIndex, toIndex);
		set = new LinkedHashSet<V>(list);
		parent = other;
	}
	
	/**
	 * Iterate elements and remove duplicates using {@link #set}
	 * @param src
	 * @return the <tt>src</tt> list after removing duplicates
	 */
	private final List<V> dedupe(final List<V> src) {
    	// Keeps the first occurrence. For example, [a,b,a,c] becomes [a,b,c].
    	final Iterator<V> iter = src.iterator();
    	while (iter.hasNext()) {
    		V e = iter.next();
    		if (!set.add(e)) iter.remove();		
    	}
    	return src;
    }

	@Override
	public void add(int index, V e) {
		// Inserting first shifts an earlier copy's index. For [a,b,c], add(0,c) gives [c,a,b,c],
		// and the old c is removed at previous+1=3. For add(2,a) it gives [a,b,a,c], then removing
		// 0 leaves [b,a,c], with a ending at index-1.
		int previous = probeIndex(e);
		if (previous == ADDED_INDEX) {
			list.add(index, e);
		} else {
			if (previous == DUPLICATE_INDEX) previous = list.indexOf(e);
			if (previous != index) {
				list.add(index, e);
				if (previous < index) {
					list.remove(previous);
				} else {
					list.remove(previous + 1);
				}
			}
		}
	}
	
	/**
	 * Side effect: with a set present, a new element is recorded in the set here, and in a view's
	 * parent too. Every ADDED_INDEX result must therefore be followed by inserting e into list. With
	 * no set, the actual index of e is returned instead.
	 */
	final int probeIndex(V e) {
		if (set != null) {
			if (!set.add(e)) {
				return DUPLICATE_INDEX;
			}
			if (parent != null && parent.probeIndex(e) != ADDED_INDEX) {
				set.remove(e);
				throw new IllegalArgumentException("held outside this sub-list: " + e);
			}
			return ADDED_INDEX;
		}
		if (list.size() == SET_THRESHOLD) {
			set = new LinkedHashSet<V>(list);
			return set.add(e) ? ADDED_INDEX : DUPLICATE_INDEX;
		}

		return list.indexOf(e);
	}

	/**
	 * A duplicate is moved to the end. The result is false only when e was already last:
	 * [a,b,c].add(a) gives [b,c,a] and true.
	 */
	@Override
	public boolean add(V e) {
		final int previous = probeIndex(e);
		if (previous == ADDED_INDEX) {
			list.add(e);
			return true;
		}
		if (previous == DUPLICATE_INDEX) {
			if (!equalsNullSafe(e, list.get(list.size() - 1))) {
				list.remove(e); // move
				list.add(e);
				return true;
			}
		} else if (previous != list.size() - 1) {
			list.remove(previous);
			list.add(e);
			return true;
		}
		return false;
	}
	
	final static boolean equalsNullSafe(final Object prior, final Object e) {
		return prior == e || (prior != null && prior.equals(e));
	}

	@Override
	public boolean addAll(Collection<? extends V> c) {
		boolean result = false;
		for (V e : c) {
			if (add(e)) result = true;
		}
		return result;	
	}

	/**
	 * index advances only when an element lands at it. After a forward move (previous < index),
	 * the element sits at index-1, so the next element still follows it.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends V> c) {
		boolean result = false;
		for (V e : c) {
			int previous = probeIndex(e);
			if (previous == ADDED_INDEX) {
				list.add(index++, e);
				result = true;
			} else {
				if (previous == DUPLICATE_INDEX) previous = list.indexOf(e);
				if (previous != index) {
					result = true;
					list.add(index, e);
					if (previous < index) {
						list.remove(previous);
					} else {
						list.remove(previous + 1);
						index++;
					}
				} else {
					index++;
				}
			}
		}
		return result;
	}

	@Override
	public void clear() {
		if (parent != null) parent.removeFromSet(set);
		list.clear();
		if (set != null) set.clear();
	}

	@Override
	public boolean contains(Object o) {
		return set == null ? list.contains(o) : set.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return set == null ? list.containsAll(c) : set.containsAll(c);
	}

	/**
	 * Equality and hashCode follow the backing list, so this equals any List with the same
	 * elements in the same order.
	 */
	@Override
	public boolean equals(Object o) {
		return list.equals(o);
	}

	@Override
	public V get(int index) {
		return list.get(index);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<V> iterator() {
		return new UniqueIterator();
	}
	
	/**
	 * Removal through this iterator also drops the element from the set.
	 */
	final class UniqueIterator implements Iterator<V> {
		private final Iterator<V> delegate;
		private V last;
		UniqueIterator() {
			delegate = list.iterator();
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public V next() {
			last = delegate.next();
			return last;
		}

		@Override
		public void remove() {
			delegate.remove(); // may throw illegalstate
			
			// Only mark the last element as removed if the
			// remove operation succeeds.
			removeFromSet(last);
			last = null;
		}
	}
	
	/**
	 * The delegate is replaced after changes made directly on list, because the old iterator would
	 * no longer match the list. A lastIndex of -1 means there is no current element for set.
	 */
	private final class UniqueListIterator implements ListIterator<V> {
		private ListIterator<V> delegate;
		
		private V last;
		private int lastIndex = -1;
		
		UniqueListIterator(ListIterator<V> delegate) {
			this.delegate = delegate;
		}


		@Override
		public void add(V e) {
			// A duplicate is moved to the cursor position through the outer add, and then the
			// cursor is rebuilt after it.
			int index = probeIndex(e);
			if (index == DUPLICATE_INDEX) {
				index = nextIndex();
				UniqueList.this.add(index, e);
				delegate = seekTo(e, index, true); // restore the last retrieved entry
			} else if (index == ADDED_INDEX) {
				delegate.add(e);
			} else {				
				final int prior = nextIndex();
				if (index != prior) {
					delegate.add(e);
					if (index < prior) {
						list.remove(index);
						delegate = list.listIterator(prior);
					} else {
						list.remove(index + 1);
						delegate = list.listIterator(prior + 1);
					}
				}
			}
			
			// Per the ListIterator contract, set is illegal after add until next or previous is
			// called.
			lastIndex = -1;
			last = null;
		}
		
		/**
		 * Returns an iterator placed just after e when after is true, otherwise just before it,
		 * and records e's position in lastIndex.
		 */
		private ListIterator<V> seekTo(V e, int index, boolean after) {
			ListIterator<V> seeker = list.listIterator(index);
			// restore the element
			if (!seeker.hasNext()) {
				// At the end of the list e sits just before index too; step over it likewise.
				seeker.previous();
				seeker.next();
			} else if (seeker.next() != e) {
				seeker.previous();
				// e then sits just before index; step over it so it is the last element returned.
				seeker.previous();
				seeker.next();
			}
			
			if (after)
				lastIndex = seeker.nextIndex() - 1; // restore the cursor
			else {
				seeker.previous();
				lastIndex = seeker.nextIndex();
			}
			
			return seeker;
		}


		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}


		@Override
		public boolean hasPrevious() {
			return delegate.hasPrevious();
		}


		@Override
		public V next() {
			last = delegate.next();
			// lastIndex is the position of the element just returned.
			lastIndex = nextIndex() - 1;
			return last;
		}


		@Override
		public int nextIndex() {
			return delegate.nextIndex();
		}


		@Override
		public V previous() {
			last = delegate.previous();
			// After previous, previousIndex()+1 is the position of the element just returned.
			lastIndex = previousIndex() + 1;
			return last;
		}


		@Override
		public int previousIndex() {
			return delegate.previousIndex();
		}

		@Override
		public void remove() {
			// Call delegate.remove() first so we pick up iterator state in case it throws
			// ISE
			delegate.remove();
			// Only mark the last element as removed if the remove operation succeeds.
			removeFromSet(last);
			last = null;
			lastIndex = -1;
		}

		@Override
		public void set(V e) {
			int index = lastIndex;
			// Thrown when neither next nor previous has been called since the last add or remove.
			if (index == -1) throw new IllegalStateException();
			// same element? nothing to do
			if (equalsNullSafe(last, e)) return;

			final int previous = probeIndex(e);
			if (previous == DUPLICATE_INDEX) {
    			// True when the last move was next, meaning the cursor sits after the replaced
    			// element.
    			boolean onAfterElement = index == previousIndex();
    			UniqueList.this.set(index, e); // moves element here
    			delegate = seekTo(e, index, onAfterElement);
 

			} else if (previous == ADDED_INDEX) {
				// e is new, so it is replaced in place and the old value is dropped from the set.
				delegate.set(e);
				removeFromSet(last);
			} else {
				delegate.set(e);
				list.remove(previous);
				removeFromSet(last); // remove the set()ed value
				if (previous < index) { // adjust the iterator
					delegate = list.listIterator(index);
					lastIndex = index - 1;
				} else {
					delegate = list.listIterator(index + 1);
				}
			}

			last = e;
		}
		
		private ListIterator<V> restoreAt(int index) {
			if (lastIndex == -1) {
				lastIndex = index;
				return UniqueList.this.listIterator(index);
			}
			ListIterator<V> fromIndex;
			if (lastIndex == previousIndex()) {
				fromIndex = UniqueList.this.listIterator(index);
				fromIndex.next();
			} else {
				fromIndex = UniqueList.this.listIterator(index + 1);
				fromIndex.previous();
			}
			lastIndex = index;
			return fromIndex;
		}
		
	}
	

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<V> listIterator() {
		return new UniqueListIterator(list.listIterator());
	}

	@Override
	public ListIterator<V> listIterator(int index) {
		return new UniqueListIterator(list.listIterator(index));
	}

	@Override
	public V remove(int index) {
		final Object remove = list.remove(index);
		removeFromSet(remove);
		return (V) remove; 
	}
	
	/**
	 * Returns true when no set exists, so callers go on to change the list. A view drops what it
	 * held from its parent's set too.
	 */
	final boolean removeFromSet(Object object) {
		boolean removed = set == null ? true : set.remove(object);
		if (removed && parent != null) parent.removeFromSet(object);
		return removed;
	}

	@Override
	public boolean remove(Object object) {
		// The list is touched only if the set reported a change.
		return removeFromSet(object) ? list.remove(object) : false;
	}
	
	private boolean removeFromSet(Collection<?> c) {
		if (parent != null) {
			// Only what this view held leaves the parent's set; the rest of c may sit outside it.
			List<Object> held = new ArrayList<Object>(c);
			held.retainAll(set);
			parent.removeFromSet(held);
		}
		return set == null ? true : set.removeAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return removeFromSet(c) ? list.removeAll(c) : false;
	}
	
	private boolean removeAllFromSet(Collection<?> c) {
		if (parent != null) {
			List<V> dropped = new ArrayList<V>(set);
			dropped.removeAll(c);
			parent.removeFromSet(dropped);
		}
		return set == null ? true : set.retainAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		// Uses set.retainAll; the list is left unchanged when the set drops nothing.
		return removeAllFromSet(c) ? list.retainAll(c) : false;
	}

	@Override
	public V set(int index, V e) {
		// For a duplicate, the old copy is removed and the list shrinks. For [a,b,c], set(0,c)
		// gives [c,b] and returns a. If e is already at index, e is returned and nothing changes.
		int previous = probeIndex(e);
		if (previous == ADDED_INDEX) {
			Object replaced = list.set(index, e);
			removeFromSet(replaced);
			return (V) replaced; 
		}
		if (previous == DUPLICATE_INDEX) previous = list.indexOf(e);
		if (previous == index) return e;

		Object replaced = list.set(index, e);
		list.remove(previous);
		
		removeFromSet(replaced);
		return (V) replaced;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<V> subList(int fromIndex, int toIndex) {
		return new UniqueList<>(this, fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return list.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}

}
