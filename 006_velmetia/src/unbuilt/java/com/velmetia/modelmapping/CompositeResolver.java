/*
 * Combines several name resolvers into one. resolve offers the name to every registered resolver
 * and records the ones that accept it. findCandidates then merges the candidates of only those
 * accepted resolvers into one weighted list. The accepted list is shared state, so resolve must
 * run before findCandidates or isComplete, and reset resets and forgets just those resolvers.
 */
package com.velmetia.modelmapping;

import com.velmetia.obf.matching.ReverseMessage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Classifier;

import com.velmetia.obf.reporting.ErrorReporter;

public class CompositeResolver implements QualifiedNameResolver {
	private final List<QualifiedNameResolver> resolvers = new ArrayList<>();
	private final List<QualifiedNameResolver> activeResolvers = new ArrayList<>();

	@Override
	public boolean resolve(String context, String name, IProgressMonitor monitor, ErrorReporter messageLog) {
		// With nothing registered it returns false before clearing, so the accepted list from an
		// earlier call stays as it was.
		if(resolvers.isEmpty())
			return false;
		boolean result = false;
		SubMonitor m = SubMonitor.convert(monitor, "Resolve qualified names", resolvers.size());
		activeResolvers.clear();
		for(QualifiedNameResolver qnr : resolvers) {
			if(qnr.resolve(context, name, m.newChild(1), messageLog)) {
				result = true;
				activeResolvers.add(qnr);
			}
		}
		return result;
	}

	@Override
	public void reset() {
		for(QualifiedNameResolver qnr : activeResolvers)
			qnr.reset();
		activeResolvers.clear();
	}

	/**
	 * Collects the candidates of all active resolvers and combines their weights.
	 */
	@Override
	public List<Candidate> findCandidates(Classifier source, String context, Collection<String> names,
			IProgressMonitor monitor, ErrorReporter messageLog) {
		// Use a linked map to keep the order of insertion.
		LinkedHashMap<String, double[]> results = new LinkedHashMap<>();
		LinkedHashMap<String, EClass> types = new LinkedHashMap<>();
		int n = activeResolvers.size();
		boolean anyComplete = false;
		for(int i = 0; i < n; ++i) {
			QualifiedNameResolver qnr = activeResolvers.get(i);
			// Report complete even if we had not found a match.
			anyComplete = anyComplete || qnr.isComplete();

			List<Candidate> items = qnr.findCandidates(source, context, names, monitor, messageLog);
			for(Candidate cp : items) {
				String qn = cp.getQualifiedName();
				double[] weights = results.get(qn);
				if(weights == null) {
					// Slot 0 is a multiplier starting at 1.0; slot i+1 holds the weight from
					// active resolver i, left at 0 when that resolver did not offer the name.
					weights = new double[n + 1];
					weights[0] = 1.0;
					results.put(qn, weights);
				}
				EClass type = cp.getType();
				if(type != null) {
					// A later resolver's type replaces an earlier one; differing types are
					// reported.
					EClass oldType = types.put(qn, type);
					if(oldType != null && oldType != type)
						messageLog.report(ReverseMessage.CONFLICTING_CLASS_INFORMATION, qn, oldType.getName(),
								type.getName());
				}

				weights[i + 1] = cp.getWeight();
			}
		}

		// Empty result
		if(results.isEmpty())
			return Collections.emptyList();

		// Each complete resolver with a zero weight for a name halves that name's multiplier.
		// Example with A complete and B not: Y, offered only by B at 0.6, gives [1, 0, 0.6], is
		// halved to 0.5 and ends at 0.3, while X, offered only by A at 0.8, stays 0.8.
		if(anyComplete)
			for(int i = 0; i < n; ++i) {
				QualifiedNameResolver qnr = activeResolvers.get(i);
				if(qnr.isComplete())
					for(double[] weights : results.values())
						if(weights[i + 1] == 0)
							// Reduce the probability to half as the resolver repressed
							// this symbol
							weights[0] *= 0.5;
			}

		// Combine the weights and rebuild
		List<Candidate> result = new ArrayList<>(results.size());
		for(Map.Entry<String, double[]> e : results.entrySet()) {
			String qn = e.getKey();
			double[] weights = e.getValue();
			double max = 0.0;
			for(int i = 1; i < weights.length; ++i) {
				double weight = weights[i];
				max = weight > max ? weight : max;
			}
			// The result is the multiplier times the best single weight; names whose weights are
			// all zero or less are dropped.
			if(max > 0)
				result.add(new Candidate(weights[0] * max, qn, types.get(qn)));
		}
		return result;
	}

	protected List<QualifiedNameResolver> getActiveResolvers() {
		return activeResolvers;
	}

	/**
	 * Returns the backing list itself, so callers' changes decide which resolvers resolve
	 * consults.
	 */
	public List<QualifiedNameResolver> getResolvers() {
		return resolvers;
	}

	@Override
	public boolean isComplete() {
		for(QualifiedNameResolver r : activeResolvers)
			if(r.isComplete())
				return true;
		return false;
	}
}
