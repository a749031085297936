/*
 * A Set kept in a List, so it keeps insertion order; add rejects an element the list already
 * contains, and every other operation delegates to the list.
 */
package com.velmetia.bidimap;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This set maintains the order of the elements in the List and prevents duplicate values.
 * 
 * @see LinkedList
 * 
 * @param <E> element type
 */
public class ListBackedSet<E> extends AbstractSet<E> {
	private final List<E> list;
	
	/**
	 * The list is used as given; duplicates already in it are not removed.
	 */
	public ListBackedSet(List<E> list) {
		this.list = list;
	}
	
	public ListBackedSet() {
		list = createList();
	}
	
	/**
	 * Defaults to a LinkedList. The no-argument constructor calls it, so an override runs before
	 * the subclass's fields are initialized.
	 */
	protected List<E> createList() {
		return new LinkedList<E>();
	}
	
	@Override
	public boolean add(E e) {
		// list.contains is a linear scan, so each add costs time in proportion to the size.
		if (!list.contains(e)) {
			list.add(e);
			return true;
		}
		return false;
	}
	
	@Override
	public void clear() {
		list.clear();
	}
	
	@Override
	public boolean contains(Object o) {
		return list.contains(o);
	}
	
	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	@Override
	public Iterator<E> iterator() {
		return list.iterator();
	}
	
	@Override
	public boolean remove(Object o) {
		// Removes the first equal element only.
		return list.remove(o);
	}
	
	@Override
	public int size() {
		return list.size();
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
