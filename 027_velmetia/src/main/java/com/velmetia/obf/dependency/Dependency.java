package com.velmetia.obf.dependency;

/**
 * One dependency of a file: its kind and the qualified name of what it depends on, whose
 * segments are separated by "::" as in the model.
 */
public class Dependency {

	private final DependencyKind kind;
	private final String qualifiedName;

	public Dependency(DependencyKind kind, String qualifiedName) {
		this.kind = kind;
		this.qualifiedName = qualifiedName;
	}

	public DependencyKind getKind() {
		return kind;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}
}
