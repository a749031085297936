package com.velmetia.obf.dependency;

/**
 * What a file depends on: a type it declares.
 */
public enum DependencyKind {
	TYPE
}
