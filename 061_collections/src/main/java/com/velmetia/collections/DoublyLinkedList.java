package com.velmetia.collections;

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
 * A doubly linked list collection. 
 * Its operations synchronize on the object returned by {@link #lock()},
 * which can be overridden.
 */
public class DoublyLinkedList<E> implements List<E>
{
	private static class Node<E>
	{
		protected E value;

		protected Node<E> prev, next;

		/**
		 * Argument order is value, next, prev: next comes before prev.
		 */
		public Node(E value, Node<E> next, Node<E> prev)
		{
			this.value = value;
			this.prev = prev;
			this.next = next;
		}
	}

	/**
	 * The cursor sits between prev and next, and index is the value nextIndex reports.
	 */
	private class NodeListIterator implements ListIterator<E>
	{
		private Node<E> next, prev, lastReturned;

		private int index;

		public void add(final E value)
		{
			synchronized( lock() )
			{
				// Inserting by index keeps size and ends consistent. The new node lands between
				// prev and next, and moving prev onto it puts the cursor after the inserted
				// element.
				if( this.prev != null ){
					DoublyLinkedList.this.add(nextIndex(),value);
					this.prev = this.prev.next;
				} else {
					DoublyLinkedList.this.add(0,value);
					this.prev = DoublyLinkedList.this.head;
				}
				this.index++;
			}
		}

		public NodeListIterator(final Node<E> elt, int index)
		{
			this.index = index;
			this.next = elt;
			// A null node means the cursor is at the end, so prev becomes the tail and previous()
			// can walk back from there.
			if (this.next == null) {
				this.prev = DoublyLinkedList.this.tail;
			} else {
				this.prev = elt.prev;
			}
		}

		public boolean hasNext()
		{
			// Ends at tail as well as at null, so an iterator over a SubList stops at the view's
			// tail even though the nodes keep linking into the parent list.
			return (this.next != null && this.prev != tail);
		}

		public boolean hasPrevious()
		{
			// Likewise stops at head, so walking backwards never leaves a SubList view.
			return this.prev != null && this.next != head;
		}

		public E next()
		{
			synchronized( lock() )
			{
				if (this.next == null || this.prev == tail){
					throw new NoSuchElementException();}
				// Remembered so remove and set act on this node.
				this.lastReturned = this.next;
				this.prev = this.next;
				this.next = this.next.next;
				this.index++;
				return this.lastReturned.value;
			}
		}

		public int nextIndex()
		{
			return this.index;
		}

		public E previous()
		{
			synchronized( lock() )
			{
				if (this.prev == null || this.next == head){
					throw new NoSuchElementException();}
				this.lastReturned = this.prev;
				this.next = this.prev;
				this.prev = this.prev.prev;
				this.index--;
				return this.lastReturned.value;
			}
		}

		public int previousIndex()
		{
			return this.index - 1;
		}

		public void remove()
		{
			// Only valid after next or previous has returned a node. Before that it throws
			// IllegalStateException.
			Node<E> lastReturned = this.lastReturned;
			if (lastReturned != null)
			{
				DoublyLinkedList.this.unlink(lastReturned);
				if (lastReturned == this.next) {
					this.next = lastReturned.next;
				} else {
					this.prev = lastReturned.prev;
					this.index--;
				}
				this.lastReturned = null;
			}
			else
			{
				throw new IllegalStateException();
			}
		}

		public void set(final E value)
		{
			if (this.lastReturned != null) {
				this.lastReturned.value = value;
			} else {
				throw new IllegalStateException();
			}
		}
		
		public String toString(){
			return "Iterator through "+DoublyLinkedList.this+" at "+nextIndex();
		}
	}

	/**
	 * Head and tail are matched by identity, so a node at either end moves that end inward. The
	 * removed node keeps its own prev and next links.
	 */
	protected void unlink(Node<E> node)
	{
		synchronized( lock() )
		{
			if (node == this.head){
				this.head = node.next;
			}
			if (node == this.tail){
				this.tail = node.prev;}
			if (node.prev != null){
				node.prev.next = node.next;}
			if (node.next != null){
				node.next.prev = node.prev;}
			changeSize(-1);
		}
	}

	public void add(int index, E value)
	{
		insert(index,value);
	}

	/**
	 * Inserts a value before the node at the index, or appends it
	 * when the index equals the size.
	 */
	protected Node<E> insert(final int index, final E value)
	{
		synchronized( lock() )
		{
			// A negative index falls through to nodeAt, which throws IndexOutOfBoundsException.
			if ( index < this.size )
			{
				final Node<E> currentNode = nodeAt(index);
				// The new node goes between currentNode.prev and currentNode.
				final Node<E> newNode = new Node<E>(value, currentNode, currentNode.prev);
				if (currentNode.prev != null) {
					currentNode.prev.next = newNode;}
				if (this.head == currentNode) {
					this.head = newNode;}
				currentNode.prev = newNode;
				changeSize(1);
				return newNode;
			} 
			else if ( index == this.size ){
				return append2(value);
			} 
			else {
				throw new IndexOutOfBoundsException("index is " +index+ " but size is " +this.size);
			}
		}
	}

	/**
	 * Appends a value after the tail node.
	 */
	protected Node<E> append2(final E value)
	{
		synchronized( lock() )
		{
			Node<E>lastNode = this.tail;
			// True when the tail is the node just before head, the shape of an empty SubList view.
			// It is also true when head is null and the tail has no successor. In both cases the
			// new node becomes both ends.
			boolean usingSpare= lastNode!=null && lastNode.next==this.head;
			// The new node is spliced between the tail and its successor, so nodes past a
			// SubList's end stay linked.
			Node<E>newNode= new Node<E>(value, lastNode!=null?lastNode.next:null, lastNode);
			if (lastNode != null)
			{
				if (lastNode.next != null){
					lastNode.next.prev = newNode;}
				lastNode.next = newNode;
			}
			this.tail = newNode;
			// No tail but a head means an empty view at the start of the parent (subList(0, 0)).
			// The new node is placed before that head.
			if( lastNode==null && this.head!=null ){
				newNode.next= this.head;
				this.head.prev= newNode;
				this.head= newNode;
			}
			if( this.head==null ){this.head= newNode;}
			if( usingSpare ){ this.tail=this.head=newNode; }
			changeSize(1);
			return newNode;
		}
	}

	public boolean add(E value)
	{
		append2(value);
		return true;
	}

	/** 
	 * Adds all elements from a collection to this list. 
	 * For proper Thread control the collection being added to this collection
	 * should provide thread safety for iterating through it, otherwise
	 * strange behavior may occur.
	 * @throws NullPointerException if the Collection is null.
	 */
	@Override
	public boolean addAll(Collection<? extends E> collection)
	{
		// Each append takes the lock on its own, so elements added by other threads may interleave
		// with these.
		for( E value: collection ){ append2(value); }
		return !collection.isEmpty();
	}
	
	/**
	 * Adds all the elements in the array to this list.
	 * @throws NullPointerException if the array is null.
	 */
	private boolean addArray(E[]array){
		for( E value: array ){ add(value); }
		return array.length>0;
	}

	public boolean addAll(int index, Collection<? extends E> collection)
	{
		// Incrementing index keeps the source order. Inserting [a, b] at 2 puts a at 2 and b at 3.
		for( E element: collection ){ add(index++,element); }
		return !collection.isEmpty();
	}

	public void clear()
	{
		synchronized( lock() )
		{
			this.head = null;
			this.tail = null;
			this.size = 0;
		}
	}

	public boolean contains(Object element)
	{
		return indexOf(element) >= 0;
	}

	public boolean containsAll(Collection<?> collection)
	{
		// Without a comparator, builds the HashSet once so each lookup is constant time. With one,
		// each lookup goes through contains, which the comparator decides.
		Set<Object> set= this.getComparator()==null? new HashSet<Object>(this) : null;
		for( Object item: collection){ if( set==null? !contains(item) : !set.contains(item) ){ return false; } }
		return true;
	}

	/**
	 * Returns the node at the index specified.
	 * The node may be changed but its position should be protected.
	 * @param index
	 *	The index of the node
	 * @return
	 *	The node at the index position
	 * @throws IndexOutOfBoundsException
	 */
	protected Node<E> nodeAt(final int index)
		throws IndexOutOfBoundsException
	{
		synchronized( lock() )
		{
			if( index<0 || index>=this.size() ){ throw new IndexOutOfBoundsException(
				"Index: "+index+", Size: "+size()); }
			// Walks from the nearer end. With size 10, index 3 takes 3 steps from head and index 7
			// takes 2 steps back from tail.
			if( index<this.size>>1 ){
				Node<E> node= this.head;
				for( int i=0; i<index; i++){ node= node.next; }
				return node;
			} else {
				Node<E> node= this.tail;
				for( int i=this.size-1; i>index; i--){ node= node.prev; }
				return node;
			}
		}
	}

	/**
	 * @param index
	 * @return
	 *	The element at the index
	 * @throws IndexOutOfBoundsException
	 */
	public E get(int index){ return nodeAt(index).value; }

	/**
	 * Returns the index of the first element in the list that is equal
	 * to the given element.
	 * @param element
	 *	The element to look for
	 * @return
	 *	The index of the element, or -1 if it is not contained in the collection.
	 */
	public int indexOf(Object element)
	{
		int i=0;
		// Matches use equalValues, so a set comparator decides equality.
		for( Object o: this ){
			if( equalValues(o,element) ){ return i; }
			i++;
		}
		return -1;
	}

	public boolean isEmpty()
	{
		// Also empty when head directly follows tail, the shape of an empty SubList view.
		synchronized( lock() ){ return (this.head == null || this.head.prev == this.tail); }
	}

	public Iterator<E> iterator(){ return listIterator(); }

	public int lastIndexOf(Object element)
	{
		synchronized( lock() )
		{
			int index = this.size()-1;
			Node<E> element2 = this.tail;
			while (element2 != null && index >= 0) {
				if (equalValues(element2.value, element)) {
					return index;
				} else {
					index--;
					element2 = element2.prev;
				}
			}
			return -1;
		}
	}

	public ListIterator<E> listIterator(){ return listIterator(0); }

	public ListIterator<E> listIterator(int index)
	{
		synchronized( lock() ){
			// An index equal to size makes nodeAt throw. The iterator then starts at the end with
			// a null next node; an empty view keeps its head, the node after it, as next node.
			if (index >= 0) {
				try {
					return new NodeListIterator(nodeAt(index), index);
				} catch(IndexOutOfBoundsException e) {
					return new NodeListIterator(isEmpty()? this.head : null, index);
				}
			} else {
				throw new IndexOutOfBoundsException();
			}
		}
	}

	/**
	 * Attempt to remove the element in an index.
	 * @see java.util.List#remove(int)
	 */
	public E remove(int index)
	{
		synchronized( lock() )
		{
			// The node is held across the unlink, so its value is still returned.
			final Node<E> node = nodeAt(index);
			unlink(node);
			return node.value;
		}
	}

	/**
	 * @see java.util.List#remove(Object)
	 */
	public boolean remove(Object element)
	{
		synchronized( lock() )
		{
			Node<E>node= isEmpty()? null : this.head;
			while( node!=null ){
				if( equalValues(node.value,element) ){
					unlink(node);
					return true;
				}
				if( node==this.tail ){ break; }
				node= node.next;
			}
			return false;
		}
	}

	public boolean removeAll(Collection<?> collection)
	{
		synchronized( lock() )
		{
			boolean modified= false;
			final Node<E>end= this.tail;
			Node<E>node= isEmpty()? null : this.head;
			while( node!=null ){
				if( collection.contains(node.value) ){
					unlink(node);
					modified= true;
				}
				if( node==end ){ break; }
				// unlink leaves the removed node's next link intact, so the walk continues from it.
				node= node.next;
			}
			return modified;
		}
	}

	public boolean retainAll(Collection<?> collection)
	{
		synchronized( lock() )
		{
			boolean modified= false;
			final Node<E>end= this.tail;
			Node<E>node= isEmpty()? null : this.head;
			while( node!=null ){
				if( !collection.contains(node.value) ){
					unlink(node);
					modified= true;
				}
				if( node==end ){ break; }
				// Same walk as removeAll: a removed node still points to its successor.
				node= node.next;
			}
			return modified;
		}
	}

	/**
	 * @throws IndexOutOfBoundsException
	 */
	public E set(int index, E element)
	{
		synchronized( lock() )
		{
			Node<E> node = nodeAt(index);
			E oldValue = node.value;
			node.value = element;
			return oldValue;
		}
	}
	
	/**
	 * Returns the object that will be acquired before each synchronized
	 * method is accessed in this List.
	 * @return
	 *	An Object that cannot be null.  The default is "this".
	 */
	protected Object lock(){ return this; }

	/**
	 * The head node of this doubly linked list.
	 * The head will change as new nodes are added and removed.
	 */
	protected Node<E> head;

	/**
	 * The tail node of this doubly linked list.
	 * The tail will change as new nodes are added and removed.
	 */
	protected Node<E> tail;
	
	/**
	 * The number of elements in this doubly linked list.
	 */
	protected int size;

	/**
	 * The Comparator to use in comparisons for this list
	 */
	private final Comparator<Object> comparator;
	
	/**
	 * @return
	 *	The Comparator to use in comparisons
	 */
	public Comparator<Object> getComparator(){ return this.comparator; }
	
	/**
	 * Compares two objects and returns whether the two objects are equal.
	 * If the comparator is not null then the Comparator is used to 
	 * determine whether the two objects are equal, otherwise obj1 is equal 
	 * to obj2 if obj1.equals(obj2) is true, or if both are null.
	 * @param obj1
	 *	The first object, may be null
	 * @param obj2
	 *	The second object, may be null
	 * @return
	 *	Whether the two objects - obj1 an obj2 - are equal.
	 */
	private boolean equalValues(Object obj1, Object obj2)
	{
		// With a comparator set, it alone decides equality and must handle null arguments.
		if( this.getComparator()==null ){
			return obj1 == null ? obj2 == null : obj1.equals(obj2);
		} else {
			return (this.getComparator().compare(obj1,obj2)==0);
		}
	}
	
	/**
	 * Creates a new DoublyLinkedList with a Comparator for comparing objects
	 * to determine whether they are equal.
	 * @param comparator The Comparator to use.  Can be null.
	 */
	public DoublyLinkedList( final Comparator<Object> comparator ){
		this.comparator= comparator;
	}
	
	/**
	 * Creates a new DoublyLinkedList with the "equals" method for 
	 * comparing elements for equality.  If you want to use a 
	 * Comparator use {@link #DoublyLinkedList(Comparator)} and set
	 * the comparator to null for the "equal" method.
	 */
	public DoublyLinkedList(){ this((Comparator<Object>)null); }
	
	/**
	 * Creates a new DoublyLinkedList with a comparator set to null for
	 * comparing the objects for equality and it also assigns the contents
	 * to this list the same as the collection passed. The contents of the
	 * collection will be added in the order returned by the Iterator of the
	 * collection.
	 * @param comparisons The collections to use as the contents of this list.
	 * @throws NullPointerException If the collection is null. 
	 */
	public DoublyLinkedList( final Collection<? extends E>comparisons ){
		this(); addAll(comparisons);
	}
	
	public DoublyLinkedList(E[] array){ this(); addArray(array); }
	
	/**
	 * Returns a DoublyLinkedList instance that can be used as a view 
	 * of this list.  So that actions can be performed on different parts
	 * of the list instead of the whole list all at once.  When changes
	 * are made to a SubList they are copied over to the list this subList 
	 * was created from.
	 */
	private class SubList extends DoublyLinkedList<E>
	{
		/**
		 * A SubList shares nodes with the parent list. Its head and tail are parent nodes, and it
		 * shares the parent's lock so both use one monitor.
		 */
		public Object lock(){ return DoublyLinkedList.this.lock(); }

		public Comparator<Object> getComparator()
		{
			return DoublyLinkedList.this.getComparator();
		}

		protected Node<E> insert(final int index, final E value)
		{
			synchronized( lock() )
			{
				try {
					// nodeAt throws once the walk passes the view's tail. A non-negative index
					// then appends after that tail.
					final Node<E> currentNode = nodeAt(index);
					final Node<E> newNode = new Node<E>(value, currentNode, currentNode.prev);
					if (currentNode.prev != null) {
						currentNode.prev.next = newNode;}
					if (head == currentNode) {
						head = newNode;}
					currentNode.prev = newNode;
					// Moves the parent's head or tail when the new node lies just outside them.
					updateEnds(newNode);
					changeSize(1);
					return newNode;
				} catch ( IndexOutOfBoundsException e ){
					if( index<0 ){ throw e; }
					return append2(value);
				}
			}
		}
		
		public Node<E> append2(final E value)
		{
			synchronized( lock() )
			{
				// super.append2 links after the view's tail. updateEnds then extends the parent's
				// tail if the view ended there.
				Node<E>node= super.append2(value);
				updateEnds(node);
				return node;
			}
		}

		private void updateEnds(Node<E> node)
		{
			// A node just before the parent's head, or just after its tail, becomes that new end.
			if (node.next == DoublyLinkedList.this.head){
				DoublyLinkedList.this.head = node;}
			if (node.prev == DoublyLinkedList.this.tail){
				DoublyLinkedList.this.tail = node;}
		}

		public void clear()
		{
			synchronized( lock() )
			{
				// Counted before unlinking. Each unlink takes one off, and changeSize removes the
				// rest. For a 5-node view: two unlinks, then changeSize(-3).
				int size= size();
				Node<E>h1= this.head;
				Node<E>t1= this.tail;
				// Skips an empty view (no head, or head right after tail).
				if( h1!=null && h1.prev!=t1 ){
					if( h1!=t1 ){
						// Linking head straight to tail drops the inner nodes from the chain
						// without visiting them.
						t1.prev= h1;
						h1.next= t1;
						unlink(h1);
						size--;
					}
					unlink(t1); size--;
				}
				changeSize(-size);
			}
		}

		protected Node<E> nodeAt(final int index) throws IndexOutOfBoundsException
		{
			synchronized( lock() )
			{
				// Walks from the view's head with no size check and throws on stepping past the
				// view's tail. In a 3-node view, index 3 throws.
				if( index<0 || isEmpty() ){ throw new IndexOutOfBoundsException(); }
				Node<E> node = this.head;
				for( int i=0; i<index; i++)
				{
					if (node == this.tail){
						throw new IndexOutOfBoundsException();}
					node = node.next;
				}
				return node;
			}
		}

		/**
		 * Size changes go to the parent, because the view counts its own size by walking.
		 */
		protected void changeSize(int diff){ DoublyLinkedList.this.changeSize(diff); }

		public int size()
		{
			synchronized( lock() )
			{
				int size=0;
				// O(n). The count relies on iteration stopping at the view's tail.
				for( Object o:this){ size++; }
				return size;
			}
		}

		protected void unlink(Node<E> node)
		{
			synchronized( lock() )
			{
				super.unlink(node);
				// Keeps the parent's ends in step when the removed node was one of them.
				if (DoublyLinkedList.this.head == node){
					DoublyLinkedList.this.head = node.next;}
				if (DoublyLinkedList.this.tail == node){
					DoublyLinkedList.this.tail = node.prev;}
			}
		}
	}

	public List<E> subList(int fromIndex, int toIndex)
	{
		synchronized( lock() )
		{
			if( fromIndex>toIndex ){ throw new IndexOutOfBoundsException("from > to"); }
			if( toIndex>this.size() ){ throw new IndexOutOfBoundsException("toIndex = "+toIndex); }
			final SubList subList = new SubList();
			// The view's tail starts one node before head and advances toIndex - fromIndex times,
			// ending on node toIndex - 1. For 2..5, tail moves from node 1 to node 4. When from
			// equals to, tail stays just before head, which is the empty shape.
			if (fromIndex < this.size()) {
				subList.head = nodeAt(fromIndex);
				subList.tail = subList.head.prev;
				for( int i=fromIndex; i<toIndex; i++ ){
					// tail starts null only when fromIndex is 0. The first step then sets it to
					// head.
					if (subList.tail == null) {
						if (i != fromIndex) {
							throw new IndexOutOfBoundsException("" + toIndex
								+ ", size " + this.size());
						} else {
							subList.tail = subList.head;
						}
					} else {
						subList.tail = subList.tail.next;
					}
				}
			} else {
				// A view starting at the end has no head. Its tail is the parent's tail,
				// so appends go to the parent's end.
				subList.head = null;
				subList.tail = this.tail;
			}
			return subList;
		}
	}

	public Object[] toArray(){ return toArray(new Object[this.size()]); }

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] array)
	{
		synchronized( lock() )
		{
			final int size= this.size();
			// A smaller array is replaced by a new one of the same component type and exactly size
			// long.
			if( array.length<size ){
				array= (T[])java.lang.reflect.Array.newInstance(
					array.getClass().getComponentType(),size);
			}
			int i=0;
			for( Object o: this){ array[i++]=(T)o; }
			// Only the slot right after the last element is set to null. Later slots keep their
			// contents.
			if( array.length>size ){ array[size]=null; }
			return array;
		}
	}

	/**
	 * As List requires, equal to any list that holds equal elements in the same order, with the
	 * matching hash code.
	 */
	public boolean equals(Object other){ return Arrays.asList(toArray()).equals(other); }

	public int hashCode(){ return Arrays.hashCode(toArray()); }

	public String toString()
	{
		StringBuffer sb= new StringBuffer();
		sb.append("[");
		for( E it: this )
		{
			if( sb.length()>1 ){ sb.append(", "); }
			// Prints a placeholder for the list itself to avoid endless recursion.
			sb.append((it==this)?"(this Collection)":String.valueOf(it));
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Increases or decreases the size of this collection based on elements 
	 * added or removed from it.
	 * @param modifier The amount to change the size by.
	 */
	protected void changeSize(int modifier){ this.size += modifier; }
	
	/**
	 * Returns the size (number of elements) of this collection.
	 */
	public int size(){ return this.size; }
}
