package com.velmetia.umllab.validation;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.uml2.uml.util.UMLValidator;

/**
 * Base class for UML validators whose validation rules can be enabled and
 * disabled one by one.
 */
public abstract class ConfigurableUMLValidator extends AbstractUmlRuleValidator
{
	
	/**
	 * Decide whether a validate rule is enabled
	 */
	protected abstract boolean isEnabled(String name, Map<Object, Object> context);	
		

	/**
	 * @return the validate methods of UMLValidator classified by name of the checked type
	 */
	public static Map<String, Collection<Method>> getValidateMethodsByType() {
		
		// Keys keep the order in which getMethods returns methods, and the JVM does not fix that
		// order.
		Map<String, Collection<Method>> validateMethodsByType = new LinkedHashMap<String, Collection<Method>>();
		
		for (Method method : UMLValidator.class.getMethods()) {
			
			String methodName = method.getName();
			
			// Matches rule methods such as validateX_validateY: the name starts with validate and
			// contains _validate after position zero.
			if (methodName.startsWith("validate") && methodName.indexOf("_validate") > 0) {
				Class[] params = method.getParameterTypes();
				
				// Only three-parameter methods are kept, as in EMF's (object, DiagnosticChain,
				// Map) form.
				if (params.length != 3) {
					continue;
				}
								
				// Keyed by simple name, so checked types with equal simple names in different
				// packages share one entry.
				String checkedType = params[0].getSimpleName();
				Collection<Method> methods = validateMethodsByType.get(checkedType);
				
				if (methods == null) {
					methods = new LinkedHashSet<Method>();
					validateMethodsByType.put(checkedType, methods);
				}
				
				methods.add(method);
			}
		}
		
		return validateMethodsByType;
	}

}
