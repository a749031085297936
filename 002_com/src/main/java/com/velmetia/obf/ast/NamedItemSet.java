package com.velmetia.obf.ast;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.io.Serializable;
import java.util.Iterator;

public class NamedItemSet implements Serializable {

	/** The serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private String name;

	/** The items. */
	private FHashSet<Template> items;

	/**
	 * Creates a new instance without a name.
	 */
	public NamedItemSet() {
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param name
	 */
	public NamedItemSet(String name) {
		super();
		setName(name);
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the name.
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param item
	 * @return <code>boolean</code>
	 */
	public boolean addItem(Template item) {
		boolean addDone = false;
		if (item != null) {
			if (items == null) {
				items = new FHashSet<Template>();
			}
			addDone = items.add(item);
		}
		return addDone;
	}

	/**
	 * @param item
	 * @return <code>boolean</code>
	 */
	public boolean removeItem(Template item) {
		boolean removeDone = false;
		if ((items != null) && (item != null)) {
			removeDone = items.remove(item);
		}
		return removeDone;
	}

	public void clearItems() {
		if ((items != null) && (items.size() > 0)) {
			items.clear();
		}
	}

	/**
	 * @param item
	 * @return <code>boolean</code>
	 */
	public boolean containsItem(Template item) {
		boolean containsDone = false;
		if ((items != null) && (item != null) && (items.contains(item))) {
			containsDone = true;
		}
		return containsDone;
	}

	/**
	 * @return java.util.Iterator<Template>
	 */
	public Iterator<Template> iterateItems() {
		if (items == null) {
			return FEmptyIterator.get();
		}
		return items.iterator();
	}

	/**
	 * @return <code>int</code>
	 */
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	/**
	 * Overrides java.lang.Object
	 * 
	 * @return Gibt ein String-Object, das ein Objekt textuell beschreibt
	 *         zurück.
	 */
	public String toString() {
		boolean initOK = (getName() != null);
		if (!initOK) {
			throw new IllegalStateException("name not initialized");
		}

		return getName();
	}

	/**
	 * Removes all items.
	 */
	public void clear() {
		clearItems();
	}
}
