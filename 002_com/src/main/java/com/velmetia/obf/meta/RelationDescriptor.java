package com.velmetia.obf.meta;

import com.velmetia.obf.listeners.VetoListener;

/**
 * The to-many end of a relation: the collection of O, named name, that holds the E whose opposite
 * property refers to the O. Its veto listener may reject new elements.
 */
public final class RelationDescriptor<O, E> {

	private final Class<O> ownerType;

	private final String name;

	private final Class<E> elementType;

	private final String oppositeName;

	private final VetoListener<O> vetoListener;

	public RelationDescriptor(Class<O> ownerType, String name, Class<E> elementType, String oppositeName,
			VetoListener<O> vetoListener) {
		this.ownerType = ownerType;
		this.name = name;
		this.elementType = elementType;
		this.oppositeName = oppositeName;
		this.vetoListener = vetoListener;
	}

	public Class<O> getOwnerType() {
		return this.ownerType;
	}

	public String getName() {
		return this.name;
	}

	public Class<E> getElementType() {
		return this.elementType;
	}

	public String getOppositeName() {
		return this.oppositeName;
	}

	public VetoListener<O> getVetoListener() {
		return this.vetoListener;
	}
}
