/*
 * Template-method base for resolvers that match a template against subclass-built criteria.
 * resolve gets the shared parser and asks the subclass for criteria. It runs matchTemplate with
 * the subclass's source statement and expressions, then passes the per-key results back to
 * applyResults.
 */
package com.velmetia.obf.upto;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.frontend.ThreadLocalIndex;
import com.velmetia.obf.reporting.ErrorReporter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class AbstractListResolver implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public void resolve ( ErrorReporter reporter ) {
		final ReverseFrontendParser resultCollector = ReversePlugin.getInstance().getOperationRunner();
		
		final List<Map.Entry<Integer, SingleVariableAccess>> criterias = createEntries();
		
		// A null criteria list skips both matching and applyResults; an empty list is still
		// matched.
		if ( criterias != null) {
			final Map<Integer, List<ThreadLocalIndex>> results = resultCollector.matchTemplate( getSourceStatement(),
					getExpression(), getSecondExpression(), criterias, reporter );

			applyResults( results );
		}
	}

	protected abstract List<Map.Entry<Integer, SingleVariableAccess>> createEntries ();
	
	protected abstract void applyResults ( Map<Integer, List<ThreadLocalIndex>> results );

	protected abstract TreeNode getExpression ();
	
	protected abstract TreeNode getSecondExpression ();

	protected abstract Template getSourceStatement ();

}
