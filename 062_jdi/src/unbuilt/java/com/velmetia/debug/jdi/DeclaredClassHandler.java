/*
 * Class handler that serves only the members its own type declares: getMethod goes to
 * getDeclaredMethod, and method and field handlers are created after the type's methods or fields
 * are loaded. Its type queries give fixed answers, with isInstance true for any object and never
 * abstract, interface or singleton.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;

public class DeclaredClassHandler extends DebugModuleContext {

	DeclaredClassHandler(IJavaType interfaceType, FeatureModule featureModule,
			ClassHandlerFactory factory) throws DebugException {
		super(interfaceType, featureModule, factory);
	}
	
	/**
	 * loadMethods runs before the handler is built from the signature.
	 */
	protected MethodHandler createDeclaredMethod(String key, AbstractClassHandler.MethodSignature ms, String... parameterNames){
		this.loadMethods();
		return createMethodHandler(ms);
	}
	
	@Override
	public MethodHandler getMethod(String key, String... parameterNames)
			throws NoSuchMethodException {
		return getDeclaredMethod(key, parameterNames);
	}

	protected FieldHandler createField(String key){
		// loadFields runs before the field handler is built by name.
		this.loadFields();
		return createFieldHandler(key);
	}
	
	public boolean isAbstract() {
		return false;
	}

	public boolean isInstance(Object object) {
		return true;
	}

	public boolean isSingleton() {
		return false;
	}

	public boolean isInterface() {
		return false;
	}

}
