package com.velmetia.umllab.validation;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.uml2.uml.util.UMLValidator;

/**
 * Base for UML validators whose individual constraint checks can be
 * switched on or off through {@link #isEnabled(String, Map)}.
 */
public abstract class ConfigurableUMLValidator extends BaseValidator {
	/** 
	 * Returns true if the check in this subclass should be performed.
	 * 
	 * @param check name of the validate method
	 * @param context the validation context map
	 * @return true if the check is to be run
	 */
	protected abstract boolean isEnabled (final String check, final Map<Object, Object> context);
	
	/**
	 * Collects the constraint methods of <code>UMLValidator</code>, grouped by
	 * the simple name of the validated type.
	 */
	public static Map<String, Collection<Method>> collectValidationMethods () {
		// LinkedHashMap keeps groups in the order getMethods reports them, and that order is not
		// fixed.
		final Map<String, Collection<Method>> validationMethods = new LinkedHashMap<String, Collection<Method>> ();
		for (final Method m : UMLValidator.class.getMethods ()) {
			final String name = m.getName ();
			// Keeps only names that contain "_validate", such as validateX_validateY. Plain
			// validateX methods are skipped.
			if (!name.startsWith ("validate") || name.indexOf ("_validate") <= 0)
				continue;
			final Class<?> [] types = m.getParameterTypes ();
			// Constraint methods take (object, diagnostics, context). Other overloads are dropped.
			if (types.length != 3)
				continue;
			// The key is the first parameter's simple name, e.g. "Class".
			final String type = types [0].getSimpleName ();
			Collection<Method> forType = validationMethods.get (type);
			if (forType == null) {
				forType = new LinkedHashSet<Method> ();
				validationMethods.put (type, forType);
			}
			forType.add (m);
		}
		return validationMethods;
	}
}
