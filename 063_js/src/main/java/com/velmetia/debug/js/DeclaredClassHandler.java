package com.velmetia.debug.js;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModuleImpl;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;

/**
 * Answers type questions permissively: every object counts as an instance, and the type is never
 * abstract, an interface or a singleton.
 */
public class DeclaredClassHandler extends JdiClassHandler {
	DeclaredClassHandler(IJavaType iJavaType, FeatureAccessModuleImpl accessModule, ClassHandlerFactory factory) throws DebugException {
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
		return true;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Name and parameter types are ignored. Only the flavour reaches createMethodHandler, after
	 * the methods are loaded.
	 */
	protected MethodHandler findMethod(String name, com.velmetia.features.ClassHandlerBase.MethodKey flavour, String... parameterSignature) {
		loadMethods();
		return createMethodHandler(flavour);
	}

	protected FieldHandler findFieldHandler(String fieldName) {
		loadFields();
		return createFieldHandler(fieldName);
	}

	@Override
	public MethodHandler getMethod(String name, String... parameterTypes) throws NoSuchMethodException {
		return getDeclaredMethod(name, parameterTypes);
	}

}
