package com.velmetia.obf.builtins;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.functions.FeatureMapping;
import com.velmetia.obf.functions.FunctionCall;
import com.velmetia.obf.functions.Functions;
import com.velmetia.obf.types.TypeServices;
import com.velmetia.obf.services.ServiceLocator;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.xtend.typesystem.Type;

/**
 * Registers the built-in functions.
 */
public class FunctionRegistry implements Functions {

	private final List<FeatureMapping> functions;

	/**
	 * Only toFirstUpper is registered. Any lookup failure is rethrown unchecked, so the registry
	 * cannot be built without it.
	 */
	public FunctionRegistry() {
		functions = new LinkedList<FeatureMapping>();

		FeatureAccessModule featureAccessManager = ServiceLocator.getInstance()
				.getFeatureAccessModule();
		ClassHandler globals;
		try {
			globals = featureAccessManager.getClassHandler(String.class
					.getName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		TypeServices typeSystemAccess = TypeServices.getInstance();
		final Type stringType = typeSystemAccess.getTypeSystem().getStringType();
		try {
			// The method comes from the handler for the type system's string type, while the
			// function is registered on the handler for String's class name.
			MethodHandler toFirstUpper = featureAccessManager
					.getClassHandlerForType(stringType).getMethod("toFirstUpper",
							new LinkedList());
			functions.add(new FunctionCall(globals, toFirstUpper, -1,
					new ClassHandler[0]));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns the live list, so callers' changes affect the registry.
	 */
	public List<FeatureMapping> getFunctions() {
		return functions;
	}

}
