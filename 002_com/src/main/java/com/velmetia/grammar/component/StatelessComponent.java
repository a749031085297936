/*
 * Base for components that keep no per-match state, so newState hands back the same instance.
 */
package com.velmetia.grammar.component;

public abstract class StatelessComponent extends CachedComponent implements Reusable {

	private static final long serialVersionUID = 1L;

	@Override
	public Component newState() {
		return this;
	}
}
