package com.velmetia.obf.mapping;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.uml.mapping.TypeMatcher;

/**
 * Matches the class handler of the type with the given name, without its subtypes. It creates no
 * handler, so it serves as the marker of a type that no strategy resolves.
 */
public class NamedTypeMatcher extends TypeMatcher {

	public NamedTypeMatcher(final String typeName) {
		super(typeName, false);
	}

	@Override
	public Object createHandler(final ClassHandler handler, final Variable variable, final InfoNode node) {
		return null;
	}
}
