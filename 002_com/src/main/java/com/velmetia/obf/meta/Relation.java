package com.velmetia.obf.meta;

/**
 * A to-one property of S that refers to a T, kept in step with the collection of T named by the
 * opposite name.
 */
public final class Relation<S, T> {

	private final Class<S> sourceType;

	private final String name;

	private final Class<T> targetType;

	private final String oppositeName;

	public Relation(Class<S> sourceType, String name, Class<T> targetType, String oppositeName) {
		this.sourceType = sourceType;
		this.name = name;
		this.targetType = targetType;
		this.oppositeName = oppositeName;
	}

	public Class<S> getSourceType() {
		return this.sourceType;
	}

	public String getName() {
		return this.name;
	}

	public Class<T> getTargetType() {
		return this.targetType;
	}

	public String getOppositeName() {
		return this.oppositeName;
	}

	@Override
	public String toString() {
		return this.sourceType.getSimpleName() + "." + this.name;
	}
}
