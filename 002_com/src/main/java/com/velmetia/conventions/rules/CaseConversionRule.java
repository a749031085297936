package com.velmetia.conventions.rules;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.convention.MappedConvention;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * A case conversion of a text, such as toFirstUpper: the call follows the convention of its
 * receiver, and the code it gave has the case that the conversion makes.
 */
public class CaseConversionRule extends RuleBase {

	/**
	 * The case a conversion gives its text: the first character or all of them, upper or lower.
	 */
	public enum CaseMode {
		FIRST_UPPER, FIRST_LOWER, UPPER, LOWER;

		/**
		 * Whether the character at the given place of a converted text can have come from the
		 * conversion; characters without case always can.
		 */
		public boolean accepts(int position, char c) {
			switch (this) {
			case FIRST_UPPER:
				return position > 0 || !Character.isLowerCase(c);
			case FIRST_LOWER:
				return position > 0 || !Character.isUpperCase(c);
			case UPPER:
				return !Character.isLowerCase(c);
			default:
				return !Character.isUpperCase(c);
			}
		}
	}

	private final CaseMode mode;

	private final ClassHandler type;

	private final MethodHandler method;

	public CaseConversionRule(CaseMode mode, ClassHandler type, MethodHandler method, ClassHandler[] parameterTypes) {
		this.mode = mode;
		this.type = type;
		this.method = method;
	}

	@Override
	public boolean matches(ClassHandler classHandler, FeatureHandler featureHandler) {
		return featureHandler == this.method && (classHandler == null || classHandler == this.type);
	}

	@Override
	public boolean apply(StrategyAssigner assigner, Variable variable, Template template, ErrorReporter reporter) {
		Expressible receiver = variable.getReceiver();
		if (receiver == null) {
			return false;
		}
		Convention convention = assigner.createConvention((TreeNode) receiver, template, reporter);
		if (convention == null) {
			return false;
		}
		variable.setConvention(new MappedConvention(this.mode, convention));
		return true;
	}

	@Override
	public String toString() {
		return this.type + "#" + this.method + " " + this.mode;
	}
}
