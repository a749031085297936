/*
 * Accepts every name yet offers no candidates and never reports completeness, so inside a
 * composite it becomes active without adding candidates or halving any weight.
 */
package com.velmetia.modelmapping;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Classifier;

import com.velmetia.obf.reporting.ErrorReporter;

public class EmptyResolver implements QualifiedNameResolver {
	@Override
	public boolean resolve(String context, String name, IProgressMonitor monitor, ErrorReporter messageLog) {
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public List<Candidate> findCandidates(Classifier source, String context, Collection<String> names,
			IProgressMonitor monitor, ErrorReporter messageLog) {
		return Collections.emptyList();
	}

	@Override
	public boolean isComplete() {
		return false;
	}
}
