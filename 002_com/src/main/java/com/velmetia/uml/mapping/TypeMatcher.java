/*
 * Base factory that accepts class handlers of one target type, either exactly or including
 * subtypes. The target handler is given by name or by EClass.
 */
package com.velmetia.uml.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.plugin.Activator;

import org.eclipse.emf.ecore.EClass;

public abstract class TypeMatcher implements HandlerFactory {

	private final String typeName;
	private final boolean matchSubtypes;

	/**
	 * Resolved eagerly by the EClass constructor, or lazily from typeName on the first accepts
	 * call.
	 */
	private ClassHandler handler;

	public TypeMatcher(final String typeName, final boolean matchSubtypes) {
		this.typeName = typeName;
		this.matchSubtypes = matchSubtypes;
	}

	/**
	 * A lookup failure here is rethrown unchecked, and typeName stays null, so no later retry
	 * happens.
	 */
	public TypeMatcher(final EClass eClass, final boolean matchSubtypes) {
		try {
			this.handler = this.getFeatureAccessModule().getClassHandlerForType(eClass);
			this.typeName = null;
			this.matchSubtypes = matchSubtypes;
		} catch (final ClassNotFoundException e) {
			throw new RuntimeException("Classloader problems?!", e);
		}
	}

	protected FeatureAccessModule getFeatureAccessModule() {
		return Activator.getDefault().getFeatureAccessModule();
	}

	@Override
	public boolean accepts(final ClassHandler classHandler) {
		// A name that cannot be resolved yet returns false and leaves handler null, so the next
		// call tries again.
		if (this.handler == null && this.typeName != null) {
			try {
				this.handler = this.getFeatureAccessModule().getClassHandler(this.typeName);
			} catch (final ClassNotFoundException e) {
				return false;
			}
		}
		if (this.handler != null) {
			// With matchSubtypes a handler matches when the target is assignable from it;
			// otherwise only the same handler matches.
			return this.matchSubtypes ? this.handler.isAssignableFrom(classHandler) : this.handler.equals(classHandler);
		} else {
			return false;
		}
	}

}
