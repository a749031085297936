package com.velmetia.adapters;

import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.evaluator.EvaluatorRegistry;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.obf.optimizer.AssignmentStrategy;
import com.velmetia.obf.rules.Resolver;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.uml.mapping.HandlerFactory;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A provider of the reverse engineering, contributed through the extension point
 * com.velmetia.codegen.reverse.reverseProvider. It adds what the engine needs to map parse
 * results onto a model: convention rules (from its mapping file and its own), handler factories,
 * feature handlers, evaluators, template optimizers, reverse evaluators and value resolvers. By
 * default it adds nothing.
 */
public abstract class ReverseProviderBase {

	/**
	 * The name of the provider's mapping file, a resource beside its class; null for none.
	 */
	protected String getProviderMappingsFileName() {
		return null;
	}

	/**
	 * The mapping file of lines "Class#feature - Convention", or null when the provider has none.
	 */
	public URL getProviderMappingsUrl() {
		String name = getProviderMappingsFileName();
		return name == null ? null : getClass().getResource(name);
	}

	/**
	 * The feature access module through which the provider reaches the model classes.
	 */
	protected FeatureAccessModule getFeatureAccessModule() {
		return com.velmetia.obf.plugin.Activator.getDefault().getFeatureAccessModule();
	}

	/**
	 * Convention rules beyond those of the mapping file.
	 */
	public List<RuleBase> getDescriptors() {
		return null;
	}

	/**
	 * Adds the provider's handler factories to the shared list.
	 */
	public void setDescriptors(List<HandlerFactory> list) {
	}

	/**
	 * Registers the provider's evaluators.
	 */
	public void configure(EvaluatorRegistry registry) {
	}

	public Map<FeatureHandler, AbstractHandler> getFeatureMap() {
		return null;
	}

	/**
	 * Template optimizers, each placed after the optimizer of its handled type.
	 */
	public List<AssignmentStrategy<?>> getTypedItems() {
		return null;
	}

	/**
	 * Reverse evaluators of features.
	 */
	public List<RuleDefinition> getMappings() {
		return null;
	}

	/**
	 * Value resolvers of features.
	 */
	public List<Resolver> getHandlers() {
		return null;
	}

	/**
	 * Methods whose calls the template translator keeps as expand calls (the alias methods of the
	 * template language's utility).
	 */
	public Set<MethodHandler> getAliasMethods() {
		return null;
	}
}
