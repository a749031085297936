/*
 * Resolves a type name through wildcard imports. Available names equal to the name or ending in
 * "." plus the name count as direct hits. Each "pkg.*" entry becomes a "pkg::name" candidate.
 * Candidates relative to the owner's nearest package and to the owner itself are then added, each
 * scored against the same base.
 */
package com.velmetia.obf.matching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Namespace;

import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Hard-core matching of class names with wildcard support.
 */
public class WildcardNameMatcher extends NullResolver
{
	private static final String WILDCARD_SUFFIX = ".*";
	@Override
	public List<Match> resolveCandidates(Classifier owner, String typeName,
			Collection<String> availableTypes, IProgressMonitor monitor, ErrorReporter reporter)
	{
		// Do wildcard search
		List<String> candidates = new ArrayList<>();
		int foundItems = 0;
		
		for (String currentClassName : availableTypes)
		{
			// Direct hits are only counted; they lower the score but add no candidate.
			if (currentClassName.endsWith("." + typeName) || currentClassName.equals(typeName))
			{
				foundItems++;
				continue;
			}
			
			if (!currentClassName.endsWith(WILDCARD_SUFFIX))
				continue;
			
			// Drops only the "*" and keeps the dot: "java.util.*" with "List" becomes
			// "java.util.List", then "java::util::List".
			currentClassName = currentClassName.substring(0, currentClassName.length() - 1);
			currentClassName += typeName;
			currentClassName = currentClassName.replace(".", "::");
			if (candidates.contains(currentClassName))
				continue;
			
			candidates.add(currentClassName);
		}
		
		// The score starts at 0.75 when no direct hit exists and at 0.2 otherwise.
		double score = 0.2;
		if (foundItems == 0)
			score = 0.75;
		
		// Three candidates with no direct hits give 0.75 / 4 = 0.1875.
		if (candidates.size() > 1)
			score /= candidates.size() + 1;
		
		// Each direct hit halves the score, so two hits turn 0.2 into 0.05.
		if (foundItems != 0)
			score *= Math.pow(0.5, foundItems);

		score = adjustWeight(typeName, score);
		List<Match> result = NameResolverUtils.createMatches(candidates, score, null);

		// A null owner gives no nearest package, so no package-relative candidate is made.
		org.eclipse.uml2.uml.Package nearestPackage = owner == null ? null : owner.getNearestPackage();
		
		// Generate a candidate for a relative package match and prefer that
		boolean hideExactMatch = availableTypes.size() != 0 && candidates.size() + foundItems != 0;
		Match nearestPackageCandidate = namespaceCandidate(typeName, nearestPackage, candidates, score, hideExactMatch);
		if (nearestPackageCandidate != null)
			result.add(nearestPackageCandidate);
		
		Match nearestTypeCandidate = namespaceCandidate(typeName, owner, candidates, score, hideExactMatch);
		// Classifier names make bad packages
		if (nearestTypeCandidate != null)
		{
			// Scales the owner-relative candidate by an adjusted 0.75, so it ranks below an equal
			// package-relative one.
			double ntScore = 0.75;
			ntScore = adjustWeight(typeName, ntScore);
			nearestTypeCandidate.score *= ntScore;
			result.add(nearestTypeCandidate);
		}
		
		return result;
	}
	
	protected Match namespaceCandidate(String typeName, Namespace parent, List<String> candidates,
			double score, boolean hideExactMatch)
	{
		Match result = null;
		if (parent != null)
		{
			String parentName = NameResolverUtils.qualifiedNameOf(parent);
			// A namespace without a qualified name yields no candidate.
			if (parentName == null)
				return null; // Wil not work
			
			String parentCandidate = typeName.replace(".", "::");
			// An empty qualified name, as at a root package, leaves the bare converted type name.
			parentCandidate = parentName.length() == 0 ? parentCandidate 
				: parentName + "::" + parentCandidate; 
			// Skips a name that is already a wildcard candidate, so it is not listed twice.
			if (parentCandidate != null && !candidates.contains(parentCandidate))
			{
				double rScore = !hideExactMatch ? adjustWeight(typeName, 0.95) 
					: 1.2 * score;
					
				result = new Match(rScore, parentCandidate, null);
			}
		}
		
		return result;
	}
	
	private double adjustWeight(String candidate, double score)
	{
		// Counts dot-separated segments. For "a.b.C" the count is 3: a lowercase start costs 0.1
		// and the extra segments cost 0.1^2, a total factor of 0.001.
		int wc = candidate.split("\\.").length;
		// Give everything with a leading upper case better matches
		if (wc > 1 && !Character.isUpperCase(candidate.charAt(0)))
			score *= 0.1;
		
		// Penalize multiple subs
		if (wc > 2)
			score *= Math.pow(0.1, wc - 1);
		
		return score;
	}
}
