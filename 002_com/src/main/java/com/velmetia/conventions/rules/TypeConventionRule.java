package com.velmetia.conventions.rules;

import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.PrimitiveClassHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Variables reading any feature of a primitive type follow the type's convention, for example the
 * words true and false for Boolean.
 */
public class TypeConventionRule extends RuleBase {

	private final PrimitiveClassHandler type;

	private final Convention convention;

	public TypeConventionRule(PrimitiveClassHandler type, Convention convention) {
		this.type = type;
		this.convention = convention;
	}

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler featureHandler) {
		return featureHandler != null && featureHandler.getType() == this.type;
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		ConventionRule.applyConvention(assigner.getContext().getConfiguration(), variable, this.convention, reporter);
		return variable.getConvention() != null;
	}

	@Override
	public String toString() {
		return this.type + " - " + this.convention;
	}
}
