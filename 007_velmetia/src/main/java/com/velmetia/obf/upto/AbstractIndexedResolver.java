/*
 * Base for list resolvers that work on an indexed loop. It holds the owning loop and its
 * statement, both null until their setters run. Subclasses supply variable transformation,
 * matching and index resolution. parseIndex turns a binding's header value into an int.
 */
package com.velmetia.obf.upto;

import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.inlining.ListAliasOptimizer;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.ast.Method;
import com.velmetia.ast.Loop;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.Variable;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.expression.SingleVariableAccess;

import java.util.List;

public abstract class AbstractIndexedResolver extends AbstractListResolver {

	private static final long serialVersionUID = 1L;
	private Loop owner;
	private ExpressionStatement context;

	public void setOwner(Loop owner) {
		this.owner = owner;
	}
	
	protected Loop getOwner() {
		return owner;
	}
	
	public void setContext(ExpressionStatement context) {
		this.context = context;
	}
	
	protected ExpressionStatement getContext() {
		return context;
	}

	public abstract Variable transform(Variable origin);

	public abstract boolean matches(
			ListAliasOptimizer listAlias, Method argumentList,
			FeatureHandler feature, ErrorReporter reporter);



	/**
	 * Reads the header access's value as a decimal integer: a header value of "3" gives 3, while
	 * "x" throws IllegalStateException wrapping the NumberFormatException.
	 */
	protected int parseIndex(ListIterationBinding itBounds) {
		SingleVariableAccess elm = itBounds.getHeader();
		String expression = elm.getValue().asString();
		try {
			return Integer.parseInt(expression);
		} catch (NumberFormatException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public abstract TreeNode[] resolveIndices(TreeNode root,
			List<ListIterationBinding> itBounds, WalkContext featureLevel)
			throws MatchException;

}
