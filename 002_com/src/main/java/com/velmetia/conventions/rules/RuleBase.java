package com.velmetia.conventions.rules;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * A rule that gives the template variables reading a feature the convention their text follows.
 * The strategy assigner tries its rules in order until one that matches the feature applies.
 */
public abstract class RuleBase {

	/**
	 * True when the rule is meant for the feature read on an instance of the class.
	 */
	public abstract boolean matches(ClassHandler classHandler, FeatureHandler featureHandler);

	/**
	 * Gives the variable its convention; false when the rule could not decide one, so the next
	 * rule may try.
	 */
	public abstract boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter);
}
