package com.velmetia.obf.mappings;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.AnyContentConvention;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * A replacement in a text (replaceAll, replaceFirst): what the replacement puts in can be any
 * text, so the code the call gave follows no convention of its receiver and may hold any content.
 */
public class ReplaceMethodMapping extends RuleBase {

	private final ClassHandler type;

	private final MethodHandler method;

	public ReplaceMethodMapping(ClassHandler type, MethodHandler method, ClassHandler[] parameterTypes) {
		this.type = type;
		this.method = method;
	}

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler featureHandler) {
		return featureHandler == this.method && (classHandler == null || classHandler == this.type);
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		if (!(variable.getReceiver() instanceof TreeNode)) {
			return false;
		}
		variable.setConvention(new AnyContentConvention());
		return true;
	}

	@Override
	public String toString() {
		return this.type + "#" + this.method;
	}
}
