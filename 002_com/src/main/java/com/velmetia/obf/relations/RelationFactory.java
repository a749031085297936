package com.velmetia.obf.relations;

import com.velmetia.obf.listeners.VetoListener;
import com.velmetia.obf.meta.RelationDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the to-many ends of relations and finds them again by owner type and name.
 */
public final class RelationFactory {

	private static final RelationFactory INSTANCE = new RelationFactory();

	private final Map<String, RelationDescriptor<?, ?>> descriptors = new ConcurrentHashMap<String, RelationDescriptor<?, ?>>();

	private RelationFactory() {
	}

	public static RelationFactory getInstance() {
		return INSTANCE;
	}

	public <O, E> RelationDescriptor<O, E> createRelation(Class<O> ownerType, String name, Class<E> elementType,
			String oppositeName, VetoListener<O> vetoListener) {
		RelationDescriptor<O, E> descriptor = new RelationDescriptor<O, E>(ownerType, name, elementType, oppositeName,
				vetoListener);
		this.descriptors.put(ownerType.getName() + "#" + name, descriptor);
		return descriptor;
	}

	/**
	 * The to-many end named name of the owner type, or null when none was created.
	 */
	public RelationDescriptor<?, ?> find(Class<?> ownerType, String name) {
		return this.descriptors.get(ownerType.getName() + "#" + name);
	}
}
