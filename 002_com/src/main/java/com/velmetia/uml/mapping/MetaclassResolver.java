package com.velmetia.uml.mapping;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.InfoNode;

import org.eclipse.emf.ecore.EClass;

/**
 * Matches the class handler of a metaclass (and its subtypes); every binding yields a fresh
 * instance of the matched handler's class. Any creation failure is rethrown unchecked.
 */
public class MetaclassResolver extends TypeMatcher {

	public MetaclassResolver(final String className) {
		super(className, true);
	}

	public MetaclassResolver(final EClass eClass) {
		super(eClass, true);
	}

	@Override
	public Object createHandler(final ClassHandler handler, final Variable variable, final InfoNode node) {
		try {
			return handler.newInstance();
		} catch (final Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
