/*
 * Keeps elements in a chain of nodes linked both ways, tracked by first, last and a size count,
 * with structural changes guarded by the object from getLock. Index lookups walk from the nearer
 * end, while iterators and searches walk the chain and stop at last. A sublist is a view sharing
 * the parent's nodes: it marks its own first and last, locks on the parent, forwards count changes
 * to it and widens the parent's ends when it links at one of them. An empty range is marked by
 * first.prev being last.
 */
package com.velmetia.obf.pg;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p/>
 * Doubly linked list implementation for {@link List}. Differs from an
 * {@link ArrayList} in performance characteristics. An
 * <code>ArrayList</code> allows random access in constant time, and
 * insertion/deletion takes time proportional to the size of list and its
 * potential copies. This implementation allows linear access to O(indexOf) and
 * insertion times of O(1).
 * </p>
 */
public class DoublyLinkedList<E> implements List<E> {

	/**
	 * One link in the chain; unlinking a node leaves its own next and prev pointers as they were.
	 */
	private static class Node<E> {

		protected E value;

		protected Node<E> next;

		protected Node<E> prev;

		public Node(E value, Node<E> next, Node<E> prev) {
			this.value = value;
			this.prev = prev;
			this.next = next;
		}
	}

	/**
	 * Cursor sitting between prev and next, with index the position of next; lastReturned is the
	 * node handed out by the latest next or previous, and it is the target of remove and set.
	 */
	private class NodeListIterator implements ListIterator<E> {

		private Node<E> next;

		private Node<E> prev;

		private Node<E> lastReturned;

		private int index;

		public NodeListIterator(Node<E> nextNode, int index) {
			this.index = index;
			this.next = nextNode;
			if (nextNode == null)
				this.prev = last;
			else
				this.prev = nextNode.prev;
		}

		@Override
		public boolean hasNext() {
			// Comparing prev with last stops iteration at the end of a sublist's range even though
			// the chain goes on past it.
			return (next != null) && (prev != last);
		}

		@Override
		public boolean hasPrevious() {
			return (prev != null) && (next != first);
		}

		@Override
		public E next() {
			synchronized (getLock()) {
				if ((next == null) || (prev == last))
					throw new NoSuchElementException();
				lastReturned = next;
				prev = next;
				next = next.next;
				index++;
				return lastReturned.value;
			}
		}

		@Override
		public int nextIndex() {
			return index;
		}

		@Override
		public E previous() {
			synchronized (getLock()) {
				if ((prev == null) || (next == first))
					throw new NoSuchElementException();
				// Moving backward makes the returned node the new next, so a later remove can tell
				// the direction by comparing lastReturned with prev.
				lastReturned = next = prev;
				prev = prev.prev;
				index--;
				return lastReturned.value;
			}
		}

		@Override
		public int previousIndex() {
			return index - 1;
		}

		@Override
		public void remove() {
			if (lastReturned == null) {
				throw new IllegalStateException();
			}
			unlink(lastReturned);
			// After next() the removed node is prev, so the cursor steps back and index drops;
			// after previous() it is next, and the cursor moves past it.
			if (lastReturned == prev) {
				prev = lastReturned.prev;
				index--;
			} else
				next = lastReturned.next;
			lastReturned = null;
		}

		@Override
		public void add(E e) {
			synchronized (getLock()) {
				// The element goes in at the cursor, before next, and prev moves onto it so a
				// following next() still returns the same element as before.
				if (prev != null) {
					DoublyLinkedList.this.add(nextIndex(), e);
					prev = prev.next;
				} else {
					DoublyLinkedList.this.add(0, e);
					prev = first;
				}
				index++;
			}
		}

		@Override
		public void set(E e) {
			if (lastReturned == null)
				throw new IllegalStateException();
			lastReturned.value = e;
		}

		@Override
		public String toString() {
			return new StringBuilder("Iterator through ")
					.append(DoublyLinkedList.this).append(" at ")
					.append(nextIndex()).toString();
		}
	}

	/**
	 * When set, element equality in searches and removals is compare(a, b) == 0; when null, it is
	 * a null-safe equals.
	 */
	private final Comparator<Object> comparator;

	protected Node<E> first;

	protected Node<E> last;

	protected int size;

	/**
	 * Sublists override this with the parent's lock, so a view and its parent serialise on one
	 * monitor.
	 */
	protected Object getLock() {
		return this;
	}

	public Comparator<Object> getComparator() {
		return comparator;
	}

	private boolean equal(Object a, Object b) {
		return getComparator() == null ? (a == null ? b == null : a.equals(b)) : getComparator().compare(
				a, b) == 0;
	}

	public DoublyLinkedList(Comparator<Object> comparator) {
		this.comparator = comparator;
	}

	public DoublyLinkedList() {
		this((Comparator<Object>) null);
	}

	public DoublyLinkedList(Collection<? extends E> c) {
		this();
		addAll(c);
	}

	public DoublyLinkedList(E[] arr) {
		this();
		addElements(arr);
	}

	/**
	 * Relinks n's neighbours around it and moves first or last inward when n was an end; because n
	 * keeps its own pointers, removal loops can still read n.next afterwards.
	 */
	protected void unlink(Node<E> n) {
		synchronized (getLock()) {
			if (n == first)
				first = n.next;
			if (n == last)
				last = n.prev;
			if (n.prev != null)
				n.prev.next = n.next;
			if (n.next != null)
				n.next.prev = n.prev;
			changeSize(-1);
		}
	}

	@Override
	public void add(int index, E element) {
		insert(index, element);
	}

	protected Node<E> insert(int index, E element) {
		synchronized (getLock()) {
			// For index 2 in a list of 5 the new node goes in front of the current node 2; an
			// index equal to size appends, a larger one fails here, and a negative one fails
			// inside node.
			if (index < size) {
				Node<E> n = node(index);
				Node<E> newNode = new Node<>(element, n, n.prev);
				if (n.prev != null)
					n.prev.next = newNode;
				if (first == n)
					first = newNode;
				n.prev = newNode;
				changeSize(1);
				return newNode;
			} else if (index == size) {
				return linkLast(element);
			} else {
				throw new IndexOutOfBoundsException("index is " + index
						+ " but size is " + size);
			}
		}
	}

	protected Node<E> linkLast(E e) {
		synchronized (getLock()) {
			Node<E> l = last;
			// last.next equal to first marks an empty range just after last, so the new node then
			// becomes both ends of the range.
			boolean wasSingle = l != null && l.next == first;
			Node<E> newNode = new Node<>(e, l != null ? l.next : null, l);
			if (l != null) {
				// In a sublist last.next may be a node outside the range, so the new node is
				// spliced in before it rather than at the end of the chain.
				if (l.next != null)
					l.next.prev = newNode;
				l.next = newNode;
			}
			last = newNode;
			// No last but a first means an empty range at the head of the chain; the node goes in
			// front of first and becomes the new first.
			if (l == null && first != null) {
				newNode.next = first;
				first.prev = newNode;
				first = newNode;
			}
			if (first == null)
				first = newNode;
			if (wasSingle)
				first = last = newNode;
			changeSize(1);
			return newNode;
		}
	}

	@Override
	public boolean add(E e) {
		linkLast(e);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		for (E e : c) {
			linkLast(e);
		}
		return !c.isEmpty();
	}

	private boolean addElements(E[] c) {
		for (E e : c) {
			add(e);
		}
		return c.length > 0;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		for (E e : c) {
			// Advancing index keeps the added elements in c's order instead of reversing them.
			add(index++, e);
		}
		return !c.isEmpty();
	}

	@Override
	public void clear() {
		synchronized (getLock()) {
			first = null;
			last = null;
			size = 0;
		}
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// Without a comparator membership uses equals and hashCode; with one, contains decides.
		Set<Object> temp = getComparator() == null ? new HashSet<>(this) : null;
		for (Object o : c) {
			if (temp == null ? !contains(o) : !temp.contains(o))
				return false;
		}
		return true;
	}

	protected Node<E> node(int index) throws IndexOutOfBoundsException {
		synchronized (getLock()) {
			if (index < 0 || index >= size()) {
				throw new IndexOutOfBoundsException("Index: " + index
						+ ", Size: " + size());
			}
			// Walks from the nearer end: with size 10, index 7 is not below 5, so it starts at
			// last and steps back twice.
			if (index < (size >> 1)) {
				Node<E> n = first;
				for (int i = 0; i < index; i++)
					n = n.next;
				return n;
			} else {
				Node<E> n = last;
				for (int i = size - 1; i > index; i--)
					n = n.prev;
				return n;
			}
		}
	}

	@Override
	public E get(int index) {
		return node(index).value;
	}

	@Override
	public int indexOf(Object o) {
		int i = 0;
		for (E e : this) {
			if (equal(e, o))
				return i;
			i++;
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		synchronized (getLock()) {
			return first == null || first.prev == last;
		}
	}

	@Override
	public Iterator<E> iterator() {
		return listIterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		synchronized (getLock()) {
			int i = size() - 1;
			for (Node<E> n = last; n != null && i >= 0; n = n.prev) {
				if (equal(n.value, o)) {
					return i;
				}
				i--;
			}
			return -1;
		}
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		synchronized (getLock()) {
			if (index < 0)
				throw new IndexOutOfBoundsException();
			try {
				// An index at or past the end makes node throw, and the iterator is then placed
				// after last with no next node.
				return new NodeListIterator(node(index), index);
			} catch (IndexOutOfBoundsException e) {
				return new NodeListIterator(null, index);
			}
		}
	}

	@Override
	public E remove(int index) {
		synchronized (getLock()) {
			Node<E> n = node(index);
			unlink(n);
			return n.value;
		}
	}

	@Override
	public boolean remove(Object o) {
		synchronized (getLock()) {
			// Stopping once n.prev is last keeps the walk inside a sublist's range.
			for (Node<E> n = first; n != null && n.prev != last; n = n.next) {
				if (equal(n.value, o)) {
					unlink(n);
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean result = false;
		// unlink leaves n.next intact, so the walk can carry on from a node it just removed.
		for (Node<E> n = first; n != null && n.prev != last; n = n.next) {
			if (c.contains(n.value)) {
				unlink(n);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		synchronized (getLock()) {
			boolean result = false;
			for (Node<E> n = first; n != null && n.prev != last; n = n.next) {
				if (!c.contains(n.value)) {
					unlink(n);
					result = true;
				}
			}
			return result;
		}
	}

	@Override
	public E set(int index, E e) {
		synchronized (getLock()) {
			Node<E> n = node(index);
			E old = n.value;
			n.value = e;
			return old;
		}
	}

	protected void changeSize(int offset) {
		size += offset;
	}

	@Override
	public int size() {
		return size;
	}

	/**
	 * A view over the parent's nodes; its size is counted by iterating the range, and every change
	 * in count is applied to the parent.
	 */
	private class SubList extends DoublyLinkedList<E> {

		@Override
		public Object getLock() {
			return DoublyLinkedList.this.getLock();
		}

		@Override
		public Comparator<Object> getComparator() {
			return DoublyLinkedList.this.getComparator();
		}

		@Override
		protected Node<E> insert(int index, E element) {
			synchronized (getLock()) {
				// node throws past the range's end, so an index beyond the last element falls
				// through to linkLast, while a negative index is rethrown.
				try {
					Node<E> n = node(index);
					Node<E> newNode = new Node<>(element, n, n.prev);
					if (n.prev != null)
						n.prev.next = newNode;
					if (first == n)
						first = newNode;
					n.prev = newNode;
					fixBounds(newNode);
					changeSize(1);
					return newNode;
				} catch (IndexOutOfBoundsException e) {
					if (index < 0)
						throw e;
					return linkLast(element);
				}
			}
		}

		@Override
		public Node<E> linkLast(E e) {
			synchronized (getLock()) {
				Node<E> node = super.linkLast(e);
				fixBounds(node);
				return node;
			}
		}

		// Widens the backing list's bounds when the node was linked at one of its ends.
		private void fixBounds(Node<E> node) {
			if (node.next == DoublyLinkedList.this.first) {
				DoublyLinkedList.this.first = node;
			}
			if (node.prev == DoublyLinkedList.this.last) {
				DoublyLinkedList.this.last = node;
			}
		}

		@Override
		public void clear() {
			synchronized (getLock()) {
				int size = size();
				Node<E> f = first;
				Node<E> l = last;
				// f.prev equal to l means the range is already empty. Otherwise f and l are joined
				// directly, cutting out every node between them, then both are unlinked; with five
				// elements the two unlinks subtract two and changeSize takes the other three.
				if (f != null && f.prev != l) {
					if (f != l) {
						l.prev = f;
						f.next = l;
						unlink(f);
						size--;
					}
					unlink(l);
					size--;
				}
				changeSize(-size);
			}
		}

		@Override
		protected Node<E> node(int index) throws IndexOutOfBoundsException {
			synchronized (getLock()) {
				// Walks forward from first only, failing once it would step past last, because a
				// range keeps no stored size.
				if (index < 0 || isEmpty())
					throw new IndexOutOfBoundsException();
				Node<E> n = first;
				for (int i = 0; i < index; i++) {
					if (n == last)
						throw new IndexOutOfBoundsException();
					n = n.next;
				}
				return n;
			}
		}

		@Override
		protected void changeSize(int offset) {
			DoublyLinkedList.this.changeSize(offset);
		}

		@Override
		public int size() {
			synchronized (getLock()) {
				int i = 0;
				for (@SuppressWarnings("unused") E e : this)
					i++;
				return i;
			}
		}

		@Override
		protected void unlink(Node<E> n) {
			synchronized (getLock()) {
				super.unlink(n);
				// super.unlink moved the view's own ends; the parent's ends also have to move when
				// n was one of them.
				if (DoublyLinkedList.this.first == n)
					DoublyLinkedList.this.first = n.next;
				if (DoublyLinkedList.this.last == n)
					DoublyLinkedList.this.last = n.prev;
			}
		}
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		synchronized (getLock()) {
			if (fromIndex > toIndex)
				throw new IndexOutOfBoundsException("from > to");
			SubList l = new SubList();
			// l.last starts on the node before first and advances once per index, so fromIndex 1
			// and toIndex 3 end it on node 2; equal indexes leave it on first.prev, an empty
			// range.
			if (fromIndex < size()) {
				l.first = node(fromIndex);
				l.last = l.first.prev;
				for (int i = fromIndex; i < toIndex; i++) {
					// A null last on the first step means the range starts at the head; a null on
					// a later step means the walk ran off the chain's end, so toIndex is too
					// large.
					if (l.last == null) {
						if (i != fromIndex) {
							throw new IndexOutOfBoundsException(toIndex
									+ ", size " + size());
						}

						l.last = l.first;
					} else {
						l.last = l.last.next;
					}
				}
			} else {
				// A start at or past the end gives an empty view whose additions go after the
				// parent's last node.
				l.first = null;
				l.last = last;
			}
			return l;
		}
	}

	@Override
	public Object[] toArray() {
		return toArray(new Object[size()]);
	}

	@Override
	public <T> T[] toArray(T[] a) {
		synchronized (getLock()) {
			int size = size();
			// A too-small array is replaced by a new one of the same component type; a larger one
			// gets null just after the last element.
			if (a.length < size) {
				Class<?> ct = a.getClass().getComponentType();
				@SuppressWarnings("unchecked")
				T[] arr = (T[]) Array.newInstance(ct, size);
				a = arr;
			}
			int i = 0;
			for (E e : this) {
				a[i++] = (T) e;
			}
			if (a.length > size) {
				a[size] = null;
			}
			return a;
		}
	}

	/**
	 * As List requires, equal to any list that holds equal elements in the same order, with the
	 * matching hash code.
	 */
	@Override
	public boolean equals(Object o) {
		return Arrays.asList(toArray()).equals(o);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toArray());
	}

	/**
	 * Returns a string representation of this collection. The string
	 * representation consists of a list of the collection's elements in the
	 * order they are returned by its iterator, enclosed in square brackets
	 * (<tt>"[]"</tt>). Adjacent elements are separated by the characters
	 * <tt>", "</tt> (comma and space). Elements are converted to strings as by
	 * {@link String#valueOf(Object)}.
	 */
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("[");
		boolean sep = false;
		for (E e : this) {
			if (sep)
				s.append(", ");
			sep = true;
			// Prints a placeholder when the list contains itself, which would otherwise recurse
			// without end.
			s.append(e == (Object) this ? "(this Collection)"
					: String.valueOf(e));
		}
		s.append("]");
		return s.toString();
	}
}
