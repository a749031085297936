package com.velmetia.conventions.rules;

import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.OptimizingGenerator;

/**
 * A rule read from a mapping line "Class#feature - Convention": variables reading the feature on
 * the class, or on a subclass, follow the convention.
 */
public class ConventionRule extends RuleBase {

	private final ClassHandler container;

	private final FeatureHandler featureHandler;

	private final Convention convention;

	private final ClassHandler[] parameters;

	public ConventionRule(ClassHandler container, FeatureHandler featureHandler, Convention convention,
			ClassHandler[] parameters) {
		this.container = container;
		this.featureHandler = featureHandler;
		this.convention = convention;
		this.parameters = parameters;
	}

	/**
	 * Gives the variable the convention; a missing convention is reported and leaves the variable
	 * without one.
	 */
	public static void applyConvention(OptimizingGenerator configuration, Variable variable, Convention convention,
			ErrorReporter reporter) {
		if (convention == null) {
			reporter.report(GeneratorMessage.STRATEGY_ASSIGNER_NO_CONVENTION_FOUND, variable, variable.findLanguage());
			return;
		}
		variable.setConvention(convention);
	}

	public ClassHandler getContainer() {
		return this.container;
	}

	public FeatureHandler getFeatureHandler() {
		return this.featureHandler;
	}

	public Convention getConvention() {
		return this.convention;
	}

	public ClassHandler[] getParameters() {
		return this.parameters;
	}

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler feature) {
		if (feature != this.featureHandler) {
			return false;
		}
		return classHandler == this.container || classHandler != null && this.container.isAssignableFrom(classHandler);
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		applyConvention(assigner.getContext().getConfiguration(), variable, this.convention, reporter);
		return variable.getConvention() != null;
	}

	@Override
	public String toString() {
		return this.container + "#" + this.featureHandler + " - " + this.convention;
	}
}
