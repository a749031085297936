package com.velmetia.obf.model;

import com.velmetia.obf.meta.Relation;

/**
 * Defines the to-one ends of relations.
 */
public final class Relations {

	private static final Relations INSTANCE = new Relations();

	private Relations() {
	}

	public static Relations getInstance() {
		return INSTANCE;
	}

	public <S, T> Relation<S, T> define(Class<S> sourceType, String name, Class<T> targetType, String oppositeName) {
		return new Relation<S, T>(sourceType, name, targetType, oppositeName);
	}
}
