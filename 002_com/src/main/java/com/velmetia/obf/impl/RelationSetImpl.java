package com.velmetia.obf.impl;

import com.velmetia.obf.collections.RelationSet;
import com.velmetia.obf.meta.RelationDescriptor;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A relation set that registers itself under its owner, so the opposite property can find and
 * update it.
 */
public class RelationSetImpl<O, E> extends AbstractSet<E> implements RelationSet<O, E> {

	private static final Map<Object, Map<String, RelationSetImpl<?, ?>>> SETS = Collections
			.synchronizedMap(new WeakHashMap<Object, Map<String, RelationSetImpl<?, ?>>>());

	private final O owner;

	private final RelationDescriptor<O, E> descriptor;

	private final Set<E> elements = new LinkedHashSet<E>();

	public RelationSetImpl(O owner, RelationDescriptor<O, E> descriptor) {
		this.owner = owner;
		this.descriptor = descriptor;
		synchronized (SETS) {
			Map<String, RelationSetImpl<?, ?>> sets = SETS.get(owner);
			if (sets == null) {
				sets = new HashMap<String, RelationSetImpl<?, ?>>();
				SETS.put(owner, sets);
			}
			sets.put(descriptor.getName(), this);
		}
	}

	/**
	 * The relation set named name of the owner, or null.
	 */
	public static RelationSetImpl<?, ?> of(Object owner, String name) {
		synchronized (SETS) {
			Map<String, RelationSetImpl<?, ?>> sets = SETS.get(owner);
			if (sets == null) {
				return null;
			}
			for (Map.Entry<String, RelationSetImpl<?, ?>> entry : sets.entrySet()) {
				if (entry.getKey().equals(name)) {
					return entry.getValue();
				}
			}
			return null;
		}
	}

	@Override
	public O getOwner() {
		return this.owner;
	}

	public RelationDescriptor<O, E> getDescriptor() {
		return this.descriptor;
	}

	/**
	 * Records an element whose opposite property now refers to the owner.
	 */
	public boolean link(Object element) {
		return this.elements.add(this.descriptor.getElementType().cast(element));
	}

	/**
	 * Drops an element whose opposite property no longer refers to the owner.
	 */
	public boolean unlink(Object element) {
		return this.elements.remove(element);
	}

	@Override
	public Iterator<E> iterator() {
		return Collections.unmodifiableSet(this.elements).iterator();
	}

	@Override
	public int size() {
		return this.elements.size();
	}
}
