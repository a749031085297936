/*
 * Immutable-by-use record of one contributed generator that pairs the generator instance with its
 * id, label, default flag and two optional expressions. CodeGenSettings asks it two questions:
 * isUsageAllowed filters which generators are offered at all, and isEnabledFor decides whether it
 * applies to a given package.
 */
package com.velmetia.obf.codegen;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.uml2.uml.Package;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;

public class CodeGeneratorDescriptor {

	private final String id;
	private final String label;
	private final boolean defaultFlag;
	private final CodeGenerator generator;
	private Expression enablement;
	private Expression usagePolicy;
	
	public CodeGeneratorDescriptor(String id, String label,
			boolean defaultFlag, CodeGenerator generator, Expression enablement, Expression usagePolicy) {
		this.id = id;
		this.label = label;
		this.defaultFlag = defaultFlag;
		this.generator = generator;
		this.enablement = enablement;
		this.usagePolicy = usagePolicy;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public CodeGenerator getGenerator() {
		return generator;
	}
	
	public boolean isDefault() {
		return this.defaultFlag;
	}

	/**
	 * Evaluates the enablement with the package as the default variable; a missing expression, an
	 * evaluation error (which is logged) or any result other than TRUE, including NOT_LOADED, all
	 * give false.
	 */
	public boolean isEnabledFor(Package p) {
		if (this.enablement == null) {
			return false;
		}
		EvaluationResult result = EvaluationResult.FALSE;
		try {
			result = this.enablement.evaluate(new EvaluationContext(null, p));
		} catch (CoreException e) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Failed to evaluate enablement of Codegenerator", e);
		}
		if (EvaluationResult.TRUE == result) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike enablement, a missing policy means allowed. The policy is evaluated with this
	 * descriptor as the default variable, and an error or a non-TRUE result disallows usage.
	 */
	public boolean isUsageAllowed() {
		if (this.usagePolicy == null) {
			return true;
		}
		EvaluationResult result = EvaluationResult.FALSE;
		try {
			result = this.usagePolicy.evaluate(new EvaluationContext(null, this));
		} catch (CoreException e) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Failed to evaluate enablement of Codegenerator", e);
		}
		if (EvaluationResult.TRUE == result) {
			return true;
		}
		return false;
	}
}
