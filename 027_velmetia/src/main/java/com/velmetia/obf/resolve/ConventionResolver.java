package com.velmetia.obf.resolve;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.compartment.NodeIndex;

/** Finds the convention chosen for an identifier, as the result viewer's tree labels it. */
public final class ConventionResolver {

	private ConventionResolver() {
	}

	/**
	 * The convention the index (the processor and the processors above it) holds for the
	 * identifier, <code>null</code> for none; the engine keeps one per key, whatever the template.
	 */
	public static Convention resolveConvention(Object context, Template template, NodeIndex index, Literal identifier,
			boolean inherited, Object log) {
		return index.getConvention(identifier);
	}
}
