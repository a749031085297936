/*
 * Holds one shared instance of this WhitespaceCharSet subclass, returned by both getInstance3 and
 * getInstance.
 */
package com.velmetia.automaton;

@Deprecated
public class DeprecatedWhitespaceCharSet extends WhitespaceCharSet {
	protected DeprecatedWhitespaceCharSet() {}
	private final static DeprecatedWhitespaceCharSet instance = new DeprecatedWhitespaceCharSet();
	public static DeprecatedWhitespaceCharSet getInstance3() {
		return instance;
	}
	/**
	 * Hides the parent's static getInstance, so a call through this class name gets this
	 * subclass's instance.
	 */
	public static DeprecatedWhitespaceCharSet getInstance() {
		return getInstance3();
	}
}
