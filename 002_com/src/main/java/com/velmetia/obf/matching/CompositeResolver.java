package com.velmetia.obf.matching;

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

/** A concrete QualifiedNameResolver class that delegates QNR work
 * to other resolver classes.
 */
public class CompositeResolver implements QualifiedNameResolver{

	private final List<QualifiedNameResolver> resolvers = new ArrayList<QualifiedNameResolver>();
	/**
	 * Delegates whose last resolve() returned true. Only these take part in resolveCandidates,
	 * reset and isComplete, so those calls mean something only after resolve().
	 */
	private final List<QualifiedNameResolver> activeResolvers = new ArrayList<QualifiedNameResolver>();
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean resolve(
			String qualifierHint,
			String simpleName,
			IProgressMonitor monitor,
			ErrorReporter report) {
		if(resolvers.isEmpty())
			return false;
		
		final int expTotalWork = resolvers.size();
		boolean res2 = false;
		SubMonitor submon = SubMonitor.convert(monitor, "Resolve qualified names", expTotalWork);
		activeResolvers.clear();
		for(QualifiedNameResolver x : resolvers) {
			final boolean res = x.resolve(qualifierHint, simpleName, submon.newChild(1), report);
			// Every delegate is asked even after one has accepted, so all accepting delegates
			// become active.
			res2 |= res;
			if(res)
				activeResolvers.add(x);
		}
		return res2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// Reset all active delegates and forget them
		for(QualifiedNameResolver x : activeResolvers)
			x.reset();
		activeResolvers.clear();
	}

	/** Creates a match result based on the match results of
	 * all active resolver delegates.
	 * <p>
	 * The score of a name is the highest score any delegate gave it,
	 * multiplied by a weight. The weight starts at 1.0; if any active
	 * delegate is complete, it is halved for every complete delegate
	 * that did not score the name.
	 * </p>
	 */
	@Override
	public List<Match> resolveCandidates(
			Classifier container,
			String qualifierHint,
			Collection<String> candidates,
			IProgressMonitor monitor,
			ErrorReporter report) {
		// Offset of the delegate scores, because entry 0 is the weight.
		final int score0 = 1;
		
		// A quick way to look up the score records for a given name.
		final Map<String, double[]> scoreTable = new LinkedHashMap<String, double[]>();
		final Map<String, EClass> typeTable = new LinkedHashMap<String, EClass>();
		// The delegate index i also indexes the score arrays, so the order of activeResolvers must
		// not change during this method.
		final int size = activeResolvers.size();
		boolean completeResolvers = false;
		for(int i=0; i<size; ++i) {
			QualifiedNameResolver x = activeResolvers.get(i);
			completeResolvers = completeResolvers || x.isComplete();
			for(QualifiedNameResolver.Match m : x.resolveCandidates(container, qualifierHint, candidates, monitor, report)) {
				String n = m.getName();
				double[] array = scoreTable.get(n);
				if(array == null) {
					// One slot per active delegate after the weight slot; a delegate that does not
					// report this name leaves 0 in its slot.
					array = new double[size + score0];
					array[0] = 1.;
					scoreTable.put(n, array);
				}
				EClass type = m.getType();
				if(type != null) {
					// The last non-null type reported for a name wins; a different earlier type is
					// reported as a conflict.
					EClass other = typeTable.put(n, type);
					if(other != null && other != type) {
						report.report(ReverseMessage.CONFLICTING_CLASS_INFORMATION,new Object[] {
							n, other.getName(), type.getName()
						});
					}
				}
				array[i+score0] = m.getScore();
			}
		}
		if(scoreTable.isEmpty()) 
			return Collections.emptyList();
		
		// If at least 1 complete resolver was present, then the weight
		// of every name which a complete resolver did not score is halved.
		if(completeResolvers) {
			for(int i=0; i<size; ++i) {
				if(activeResolvers.get(i).isComplete()) {
					for(double[] a : scoreTable.values()) {
						// An exact score of 0 counts as unscored. For example, with two complete
						// delegates and neither scoring a name, weight 1.0 becomes 0.25.
						if(a[i + score0] == 0.)
							a[0] *= 0.5;
					}
				}
			}
		}
		
		// A single entry's score is the highest delegate score
		// times the weight; names without any score are left out.
		final List<QualifiedNameResolver.Match> result = 
				new ArrayList<QualifiedNameResolver.Match>(scoreTable.size());
		for(Map.Entry<String, double[]> entry : scoreTable.entrySet()) {
			String n = entry.getKey();
			double[] array = entry.getValue();
			double max = 0.;
			for(int i=1; i<array.length; ++i)
				if(array[i] > max)
					max = array[i];
			// Names whose best score is 0 or negative are dropped. For example, best score 0.8
			// with weight 0.5 gives 0.4.
			if(max > 0.) {
				final double m = array[0];
				result.add(new QualifiedNameResolver.Match(max * m, n, typeTable.get(n)));
			}
		}
		return result;
	}
	
	/**
	 * @return the activeResolvers
	 */
	protected List<QualifiedNameResolver> getActiveResolvers() {
		return activeResolvers;
	}
	
	/**
	 * Returns <code>true</code> if at least one of the active resolvers
	 * is complete.
	 */
	@Override
	public boolean isComplete() {
		for (QualifiedNameResolver x : activeResolvers) {
			if (x.isComplete())
				return true;
		}
		return false;
	}

	/**
	 * Returns the internal resolver list.
	 * @return the resolvers attached to the composite
	 */
	public List<QualifiedNameResolver> getResolvers() {
		return resolvers;
	}
}
