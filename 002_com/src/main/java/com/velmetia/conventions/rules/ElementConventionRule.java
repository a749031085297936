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
 * into its plural: the call follows the convention of its text argument (or of its receiver, for a
 * method of the text itself).
 */
public class ElementConventionRule extends RuleBase {

	private final ClassHandler utility;

	private final MethodHandler method;

	private final ClassHandler argumentType;

	/**
	 * The argument whose convention the call follows; -1 for the call's receiver.
	 */
	private final int argument;

	public ElementConventionRule(ClassHandler utility, MethodHandler method, ClassHandler argumentType) {
		this(utility, method, 0, new ClassHandler[] { argumentType });
	}

	public ElementConventionRule(ClassHandler utility, MethodHandler method, int argument, ClassHandler[] parameterTypes) {
		this.utility = utility;
		this.method = method;
		this.argument = argument;
		this.argumentType = argument >= 0 && argument < parameterTypes.length ? parameterTypes[argument] : utility;
	}

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler featureHandler) {
		return featureHandler == this.method && (classHandler == null || classHandler == this.utility);
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		Expressible argument;
		if (this.argument < 0 && variable.getReceiver() != null) {
			argument = variable.getReceiver();
		} else if (this.argument >= 0 && variable instanceof Method && ((Method) variable).getParameterCount() > this.argument) {
			argument = ((Method) variable).getParameterAt(this.argument);
		} else {
			return false;
		}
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
