/*
 * Supplies a fixed list of rules through the RuleProvider interface. The constructor builds the
 * list once. It gets the class handler for java.lang.String from the plugin's feature access
 * module, then the handler for the type system's string type. From that handler it takes the
 * toFirstUpper method with no arguments, and wraps the two in a single ElementConventionRule.
 */
package com.velmetia.obf.builtins;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.conventions.rules.ElementConventionRule;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.conventions.rules.RuleProvider;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.plugin.Activator;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.xtend.expression.TypeSystemImpl;
import org.eclipse.xtend.typesystem.Type;

/**
 * Registers the built-in functions.
 */
public class FunctionRegistry implements RuleProvider {

	private final List<RuleBase> functions;

	public FunctionRegistry() {
		functions = new LinkedList<RuleBase>();

		FeatureAccessModule featureAccessManager = Activator.getDefault()
				.getFeatureAccessModule();
		ClassHandler globals;
		try {
			globals = featureAccessManager.getClassHandler(String.class
					.getName());
		} catch (ClassNotFoundException e) {
			// These lookups throw checked exceptions, which are rethrown unchecked, so
			// construction fails rather than returning a registry without the rule.
			throw new RuntimeException(e);
		}
		TypeSystemImpl typeSystemAccess = TypeSystemPlugin.getInstance().getTypeSystem();
		final Type stringType = typeSystemAccess.getStringType();
		try {
			MethodHandler toFirstUpper = featureAccessManager
					.getClassHandlerForType(stringType).getMethod("toFirstUpper",
							new LinkedList());
			functions.add(new ElementConventionRule(globals, toFirstUpper, -1,
					new ClassHandler[0]));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes this registry.
	 */
	public List<RuleBase> getRules() {
		return functions;
	}

}
