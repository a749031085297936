package com.velmetia.conventions.rules;

import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.IdentifierNameConvention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Variables reading a name feature follow the identifier convention.
 */
public class NameConventionRule extends RuleBase {

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler featureHandler) {
		return featureHandler != null && "name".equals(featureHandler.getName());
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		ConventionRule.applyConvention(assigner.getContext().getConfiguration(), variable, new IdentifierNameConvention(), reporter);
		return variable.getConvention() != null;
	}

	@Override
	public String toString() {
		return "*#name - IdentifierNameConvention";
	}
}
