/*
 * Class handler for java.lang.String values in the debugged VM, treated as a plain value type:
 * concrete, not an interface, not a singleton and without fields.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.PrimitiveClassHandler;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;

public class StringClassHandler extends JdiClassHandler implements PrimitiveClassHandler {
	StringClassHandler(IJavaType iJavaType, DefaultFeatureAccessModule accessModule, ClassHandlerFactory factory) throws DebugException {
		super(iJavaType, accessModule, factory);
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public boolean isInterface() {
		return false;
	}

	@Override
	public boolean isInstance(Object instance) {
		try {
			// Matches by JNI signature, so only remote values of exactly java.lang.String count;
			// local Strings and all other objects are rejected.
			return instance instanceof IJavaValue && "Ljava/lang/String;".equals(((IJavaValue) instance).getSignature());
		} catch (DebugException e) {
			// A signature that cannot be read becomes an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public boolean isPlain() {
		return true;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Strings expose no fields: the iteration is empty, getDeclaredField throws, and
	 * loadField returns null.
	 */
	public Iterator<FieldHandler> iteratorOfDeclaredFields() {
		return Collections.emptyIterator();
	}

	public FieldHandler getDeclaredField(String fieldName) throws NoSuchFieldException {
		throw new NoSuchFieldException();
	}

	protected FieldHandler loadField(String fieldName) throws NoSuchFieldException {
		return null;
	}
}
