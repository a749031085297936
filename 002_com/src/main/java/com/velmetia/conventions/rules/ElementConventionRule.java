package com.velmetia.conventions.rules;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * A method of a utility class that turns one text into another of the same kind, such as a name
 * into its plural: the call follows the convention of its text argument.
 */
public class ElementConventionRule extends RuleBase {

	private final ClassHandler utility;

	private final MethodHandler method;

	private final ClassHandler argumentType;

	public ElementConventionRule(ClassHandler utility, MethodHandler method, ClassHandler argumentType) {
		this.utility = utility;
		this.method = method;
		this.argumentType = argumentType;
	}

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler featureHandler) {
		return featureHandler == this.method && (classHandler == null || classHandler == this.utility);
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		if (!(variable instanceof Method) || ((Method) variable).getParameterCount() == 0) {
			return false;
		}
		Expressible argument = ((Method) variable).getFirstParameter();
		Convention convention = assigner.createConvention((TreeNode) argument, template, reporter);
		if (convention == null) {
			return false;
		}
		variable.setConvention(convention);
		return true;
	}

	@Override
	public String toString() {
		return this.utility + "#" + this.method + "(" + this.argumentType + ")";
	}
}
