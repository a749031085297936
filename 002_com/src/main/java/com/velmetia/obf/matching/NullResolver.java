package com.velmetia.obf.matching;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Classifier;

import com.velmetia.obf.reporting.ErrorReporter;

/** Fallback resolver that accepts every name, but does not match anything
 * and never considers itself complete.
 *
 */
public class NullResolver implements QualifiedNameResolver {
	
	/**
	 * Returns <code>true</code> immediately.
	 */
	@Override
	public boolean resolve(String qualifierHint, String simpleName,
			IProgressMonitor monitor, ErrorReporter report) {
		// Always true
		return true;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void reset() {
		// Do nothing
	}

	/**
	 * Does not provide any result.
	 */
	@Override
	public List<Match> resolveCandidates(Classifier container, String qualifierHint,
			Collection<String> candidates, IProgressMonitor monitor,
			ErrorReporter report) {
		// Match nothing.
		return Collections.emptyList();
	}

	/**
	 * Returns <code>false</code>, so that {@link CompositeResolver} does
	 * not lower the weight of names this resolver did not score.
	 */
	@Override
	public boolean isComplete() {
		// Never complete.
		return false;
	}

}
