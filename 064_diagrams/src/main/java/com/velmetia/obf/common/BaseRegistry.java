package com.velmetia.obf.common;

/**
 * Base class of the classes that hold a plug-in's static predicates and helpers, which the mapping
 * rules name by their nested classes.
 */
public class BaseRegistry {

	protected BaseRegistry() {
	}
}
