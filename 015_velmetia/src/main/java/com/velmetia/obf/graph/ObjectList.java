package com.velmetia.obf.graph;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list of objects whose cells ({@link ListCell}) are handed out, so elements can
 * be removed, moved and inserted next to a known cell in constant time. The lists of nodes,
 * edges, points and other elements all build on it.
 */
public class ObjectList extends AbstractCollection implements Collection {

	ListCell head;
	ListCell tail;
	int size;

	public ObjectList() {
	}

	/**
	 * Creates a list of the elements of the cursor, from its current position to the end.
	 */
	public ObjectList(Cursor c) {
		for (; c.ok(); c.next()) {
			addLast(c.current());
		}
	}

	public ObjectList(Collection c) {
		addAll(c);
	}

	public ObjectList(Object[] a) {
		for (int i = 0; i < a.length; i++) {
			addLast(a[i]);
		}
	}

	public ObjectList(Iterator it) {
		while (it.hasNext()) {
			addLast(it.next());
		}
	}

	// ---- adding

	public boolean add(Object o) {
		addLast(o);
		return true;
	}

	public ListCell addLast(Object o) {
		return appendCell(o);
	}

	public ListCell addFirst(Object o) {
		return push(o);
	}

	/**
	 * Appends o and returns its cell.
	 */
	public ListCell appendCell(Object o) {
		return insertCellAfter(new ListCell(o), tail);
	}

	public ListCell append(Object o) {
		return appendCell(o);
	}

	/**
	 * Moves the cell (taken out of the list that holds it, if any) to the end of this list.
	 */
	public ListCell append(ListCell c) {
		if (c.owner != null) {
			c.owner.unlink(c);
		}
		return insertCellAfter(c, tail);
	}

	/**
	 * Appends the elements of the other list (which stays as it is).
	 */
	public void append(ObjectList other) {
		for (ListCell c = other.head; c != null; c = c.next) {
			appendCell(c.info);
		}
	}

	/**
	 * Puts o in front and returns its cell.
	 */
	public ListCell push(Object o) {
		return insertCellBefore(new ListCell(o), head);
	}

	public ListCell addLastCell(Object o) {
		return appendCell(o);
	}

	public ListCell addCell(Object o) {
		return appendCell(o);
	}


	/**
	 * Inserts o before the given cell; a null cell appends it.
	 */
	public ListCell insertBefore(Object o, Cell ref) {
		return insertCellBefore(new ListCell(o), ref);
	}

	/**
	 * Inserts o after the given cell; a null cell puts it first.
	 */
	public ListCell insertAfter(Object o, Cell ref) {
		return insertCellAfter(new ListCell(o), ref);
	}

	/**
	 * Links a cell that is in no list before ref (at the end if ref is null).
	 */
	public ListCell insertCellBefore(Cell cell, Cell refCell) {
		ListCell c = (ListCell) cell;
		ListCell ref = (ListCell) refCell;
		if (ref == null) {
			return insertCellAfter(c, tail);
		}
		c.owner = this;
		c.next = ref;
		c.prev = ref.prev;
		if (ref.prev == null) {
			head = c;
		} else {
			ref.prev.next = c;
		}
		ref.prev = c;
		size++;
		return c;
	}

	/**
	 * Links a cell that is in no list after ref (at the front if ref is null).
	 */
	public ListCell insertCellAfter(Cell cell, Cell refCell) {
		ListCell c = (ListCell) cell;
		ListCell ref = (ListCell) refCell;
		c.owner = this;
		if (ref == null) {
			c.prev = null;
			c.next = head;
			if (head == null) {
				tail = c;
			} else {
				head.prev = c;
			}
			head = c;
		} else {
			c.prev = ref;
			c.next = ref.next;
			if (ref.next == null) {
				tail = c;
			} else {
				ref.next.prev = c;
			}
			ref.next = c;
		}
		size++;
		return c;
	}

	public boolean addAll(Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();) {
			addLast(it.next());
		}
		return !c.isEmpty();
	}

	public void addAll(Cursor c) {
		for (; c.ok(); c.next()) {
			addLast(c.current());
		}
	}

	public void appendAll(Collection c) {
		addAll(c);
	}

	/**
	 * Moves all cells of the other list to the end of this one; the other list is empty after.
	 */
	public void splice(ObjectList other) {
		if (other == this || other.head == null) {
			return;
		}
		for (ListCell c = other.head; c != null; c = c.next) {
			c.owner = this;
		}
		if (tail == null) {
			head = other.head;
		} else {
			tail.next = other.head;
			other.head.prev = tail;
		}
		tail = other.tail;
		size += other.size;
		other.head = other.tail = null;
		other.size = 0;
	}

	// ---- reading

	public int size() {
		return size;
	}

	public int length() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public ListCell firstCell() {
		return head;
	}

	public ListCell lastCell() {
		return tail;
	}

	/**
	 * The last cell, at which a walk over neighbouring pairs stops.
	 */
	public ListCell getSentinel() {
		return lastCell();
	}

	public ListCell headCell() {
		return head;
	}

	public ListCell tailCell() {
		return tail;
	}

	public ListCell endCell() {
		return tail;
	}

	public ListCell firstLink() {
		return head;
	}

	public ListCell getFirstLink() {
		return head;
	}

	public ListCell next(Cell c) {
		return c.next();
	}

	public ListCell previous(Cell c) {
		return prevCell(c);
	}

	/**
	 * The cell after c, with the list taken as a cycle: after the last cell comes the first.
	 */
	public ListCell nextCell(Cell c) {
		ListCell next = c.next();
		return next != null ? next : head;
	}

	/**
	 * The cell before c, with the list taken as a cycle: before the first cell comes the last.
	 */
	public ListCell prevCell(Cell c) {
		ListCell prev = ((ListCell) c).prev;
		return prev != null ? prev : tail;
	}

	public Object first() {
		if (head == null) {
			throw new NoSuchElementException();
		}
		return head.info;
	}

	public Object last() {
		if (tail == null) {
			throw new NoSuchElementException();
		}
		return tail.info;
	}

	public ListCell getFirst() {
		return head;
	}

	public ListCell head() {
		return head;
	}

	public Object peek() {
		return first();
	}

	public ListCell getHead() {
		return head;
	}

	public ListCell tail() {
		return tail;
	}

	public Object getLast() {
		return last();
	}

	/**
	 * Returns the element at position i (walks the list).
	 */
	public Object get(int i) {
		return getCell(i).info;
	}

	public Object elementAt(int i) {
		return get(i);
	}

	public Object set(int i, Object o) {
		ListCell c = getCell(i);
		Object old = c.info;
		c.info = o;
		return old;
	}

	public ListCell getCell(int i) {
		if (i < 0 || i >= size) {
			throw new IndexOutOfBoundsException(i + " of " + size);
		}
		ListCell c = head;
		for (; i > 0; i--) {
			c = c.next;
		}
		return c;
	}

	public Object getInfo(Cell c) {
		return ((ListCell) c).info;
	}

	public void setInfo(Cell c, Object o) {
		((ListCell) c).info = o;
	}

	public int indexOf(Object o) {
		int i = 0;
		for (ListCell c = head; c != null; c = c.next, i++) {
			if (o == null ? c.info == null : o.equals(c.info)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first cell holding o, or null.
	 */
	public ListCell findCell(Object o) {
		for (ListCell c = head; c != null; c = c.next) {
			if (o == null ? c.info == null : o.equals(c.info)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The cell after c, with the list taken as a cycle: after the last cell comes the first.
	 */
	public ListCell cellOf(ListCell c) {
		return c.next != null ? c.next : head;
	}

	public boolean contains(Object o) {
		return findCell(o) != null;
	}

	// ---- removing

	/**
	 * Unlinks the cell from this list and returns its element.
	 */
	public Object removeCell(Cell c) {
		unlink((ListCell) c);
		return c.getValue();
	}

	/**
	 * Takes the cell out of this list; it can be linked in again with attach.
	 */
	public void detach(Cell c) {
		unlink((ListCell) c);
	}

	/**
	 * Links a detached cell in at the front.
	 */
	public void attach(Cell c) {
		insertCellAfter(c, null);
	}

	public ListCell insertAt(Object o, Cell ref) {
		return insertBefore(o, ref);
	}

	public Object remove(Cell c) {
		return removeCell(c);
	}

	void unlink(ListCell c) {
		if (c.prev == null) {
			head = c.next;
		} else {
			c.prev.next = c.next;
		}
		if (c.next == null) {
			tail = c.prev;
		} else {
			c.next.prev = c.prev;
		}
		// The removed cell keeps its links, so a loop that removes the cell it stands on can still
		// step to the next one.
		c.owner = null;
		size--;
	}

	public boolean remove(Object o) {
		if (o instanceof ListCell && ((ListCell) o).owner == this) {
			unlink((ListCell) o);
			return true;
		}
		ListCell c = findCell(o);
		if (c == null) {
			return false;
		}
		unlink(c);
		return true;
	}

	public Object removeFirst() {
		if (head == null) {
			throw new NoSuchElementException();
		}
		return removeCell(head);
	}

	public Object removeLast() {
		if (tail == null) {
			throw new NoSuchElementException();
		}
		return removeCell(tail);
	}

	public Object pop() {
		return removeFirst();
	}

	public Object popFirst() {
		return removeFirst();
	}

	public Object popLast() {
		return removeLast();
	}

	public Object takeFirst() {
		return removeFirst();
	}

	public Object take() {
		return removeFirst();
	}

	public Object poll() {
		return head == null ? null : removeFirst();
	}

	public void clear() {
		for (ListCell c = head; c != null;) {
			ListCell n = c.next;
			c.prev = c.next = null;
			c.owner = null;
			c = n;
		}
		head = tail = null;
		size = 0;
	}

	public boolean removeAll(Collection c) {
		boolean changed = false;
		for (ListCell cell = head; cell != null;) {
			ListCell n = cell.next;
			if (c.contains(cell.info)) {
				unlink(cell);
				changed = true;
			}
			cell = n;
		}
		return changed;
	}

	/**
	 * Cuts the list before the given cell: the cell and all after it move to a new list, which
	 * is returned.
	 */
	public ObjectList splitAt(Cell cell) {
		ListCell c = (ListCell) cell;
		ObjectList rest = new ObjectList();
		if (c == null) {
			return rest;
		}
		int n = 0;
		for (ListCell x = c; x != null; x = x.next) {
			x.owner = rest;
			n++;
		}
		rest.head = c;
		rest.tail = tail;
		tail = c.prev;
		if (tail == null) {
			head = null;
		} else {
			tail.next = null;
		}
		c.prev = null;
		rest.size = n;
		size -= n;
		return rest;
	}

	// ---- order

	public void reverse() {
		ListCell c = head;
		head = tail;
		tail = c;
		while (c != null) {
			ListCell n = c.next;
			c.next = c.prev;
			c.prev = n;
			c = n;
		}
	}

	/**
	 * Sorts the elements (stable); the cells keep their elements' order, not their positions.
	 */
	public void sort(Comparator comp) {
		if (size < 2) {
			return;
		}
		Object[] a = toArray();
		Arrays.sort(a, comp);
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			c.info = a[i++];
		}
	}

	/**
	 * Sorts by the elements' natural order.
	 */
	public void sort() {
		sort(null);
	}

	/**
	 * Moves the cell to the front of this list.
	 */
	public void moveToFirst(Cell cell) {
		ListCell c = (ListCell) cell;
		if (c != head) {
			unlink(c);
			insertCellAfter(c, null);
		}
	}

	public void moveToLast(Cell cell) {
		ListCell c = (ListCell) cell;
		if (c != tail) {
			unlink(c);
			insertCellAfter(c, tail);
		}
	}

	// ---- views

	/**
	 * Writes the elements into the array from index 0 on; a new array of the same type is made
	 * if it is too short.
	 */
	public Object[] toArray(Object[] a) {
		if (a.length < size) {
			a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = c.info;
		}
		return a;
	}

	public Object[] toArray() {
		Object[] a = new Object[size];
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = c.info;
		}
		return a;
	}

	public Iterator iterator() {
		return new Iterator() {
			ListCell nextCell = head;
			ListCell last;

			public boolean hasNext() {
				return nextCell != null;
			}

			public Object next() {
				if (nextCell == null) {
					throw new NoSuchElementException();
				}
				last = nextCell;
				nextCell = nextCell.next;
				return last.info;
			}

			public void remove() {
				if (last == null) {
					throw new IllegalStateException();
				}
				unlink(last);
				last = null;
			}
		};
	}

	public PathCursor cursor() {
		return new ListCursor(this);
	}

	public PathCursor pathCursor() {
		return cursor();
	}

	public PathCursor nodes() {
		return cursor();
	}

	public PathCursor edges() {
		return cursor();
	}

	public PathCursor nodeCursor() {
		return cursor();
	}

	public PathCursor edgeCursor() {
		return cursor();
	}

	public PathCursor pointCursor() {
		return cursor();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (ListCell c = head; c != null; c = c.next) {
			sb.append(c.info);
			if (c.next != null) {
				sb.append(", ");
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * The cursor of a list: it walks the cells, and a cell removed through the list while the
	 * cursor is on it leaves the cursor invalid.
	 */
	public static class ListCursor implements PathCursor {
		final ObjectList list;
		ListCell cell;

		ListCursor(ObjectList list) {
			this.list = list;
			this.cell = list.head;
		}

		public boolean ok() {
			return cell != null && cell.owner == list;
		}

		public void next() {
			if (cell != null) {
				cell = cell.next;
			}
		}

		public void prev() {
			if (cell != null) {
				cell = cell.prev;
			}
		}

		public void toFirst() {
			cell = list.head;
		}

		public void toLast() {
			cell = list.tail;
		}

		public Object current() {
			return cell == null ? null : cell.info;
		}

		public int size() {
			return list.size;
		}

		public ListCell cell() {
			return cell;
		}

		public void cyclicNext() {
			cell = cell == null || cell.next == null ? list.head : cell.next;
		}

		public void cyclicPrev() {
			cell = cell == null || cell.prev == null ? list.tail : cell.prev;
		}
	}
}
