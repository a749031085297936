/*
 * Class handler for a debugged type that reports a concrete, non-interface, non-singleton class.
 * Fields and methods are created only after all of them are loaded. Public method lookup is routed
 * to the declared-method path.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;

import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;

public class DeclaredClassHandler extends JdiClassHandler {
	DeclaredClassHandler(IJavaType iJavaType, DefaultFeatureAccessModule accessModule, ClassHandlerFactory factory) throws DebugException {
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
		// Returns true for any argument, null included, so this handler never rejects a value.
		return true;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Name and parameter types are ignored. Only the flavour is looked up, after the methods are
	 * loaded.
	 */
	protected MethodHandler loadMethod(String name, MethodSignature flavour, List<ClassHandler> parameterSignature) {
		doLoadMethods();
		return attach(flavour);
	}

	protected FieldHandler loadField(String fieldName) throws NoSuchFieldException {
		doLoadFields();
		return createFieldHandler(fieldName);
	}

	@Override
	public MethodHandler getMethod(String name, String... parameterTypes) throws NoSuchMethodException {
		// Public method lookup takes the same path as getDeclaredMethod in the base class.
		return getDeclaredMethod(name, parameterTypes);
	}

}
