package com.velmetia.obf.upto;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.generator.CallSite;
import com.velmetia.oaw.plugin.ReasonerService;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.result.ChildResult;
import com.velmetia.obf.result.ResultCollector;
import com.velmetia.obf.term.ConditionTerm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Template for resolvers that build keyed criteria, collect matching results and hand them back to
 * the subclass to apply.
 */
public abstract class AbstractListResolver implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public void resolve ( ErrorReporter reporter ) {
		final ResultCollector resultCollector = ReasonerService.getInstance().getResultCollector();
		
		final List<Map.Entry<Integer, ConditionTerm>> criterias = createEntries();
		
		// A null criteria list means nothing to resolve: no collection happens and applyResults is
		// not called.
		if ( criterias != null) {
			final Map<Integer, List<ChildResult>> results = resultCollector.collect( getSourceStatement(),
					getExpression(), getSecondExpression(), criterias, reporter );

			applyResults( results );
		}
	}

	protected abstract List<Map.Entry<Integer, ConditionTerm>> createEntries ();
	
	protected abstract void applyResults ( Map<Integer, List<ChildResult>> results );

	protected abstract Argument getExpression ();
	
	/**
	 * May return null when only one expression takes part.
	 */
	protected abstract Argument getSecondExpression ();

	protected abstract CallSite getSourceStatement ();

}
