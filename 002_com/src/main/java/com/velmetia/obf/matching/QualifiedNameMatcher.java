/*
 * Matches a class name against available names after turning every "." into "::". An exact equal
 * sets a flag, and a name ending in "::" plus the class name becomes a candidate, with duplicates
 * skipped. Wildcard entries ending in "::*" lower the score.
 */
package com.velmetia.obf.matching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Classifier;

import com.velmetia.obf.reporting.ErrorReporter;

public class QualifiedNameMatcher extends NullResolver
{
	@Override
	public List<Match> resolveCandidates(Classifier owner,
			String className, Collection<String> availableClasses, IProgressMonitor monitor, ErrorReporter reporter)
	{
		List<String> candidates = new ArrayList<>();
		int simpleClassNames = 0;
		
		boolean exactMatch = false;
		className = className.replace(".", "::");
		for (String currentName : availableClasses)
		{
			currentName = currentName.replace(".", "::");
			if (className.equals(currentName))
			{
				exactMatch = true;
				continue;
			}
			
			// Requiring "::" before the name keeps whole-segment matches: "a::Foo" matches "Foo"
			// but "a::BarFoo" does not.
			if (currentName.endsWith("::" + className) && !candidates.contains(currentName))
			{
				candidates.add(currentName);
				continue;
			}
			
			// Counts a wildcard entry only when it did not already match as a candidate or exact
			// name.
			if (currentName.endsWith("::*"))
				simpleClassNames++;
		}
		
		if (candidates.isEmpty() && !exactMatch)
			return Collections.emptyList();
		
		double score = 1.0;
		// With two candidates and one wildcard, the score is 0.5 * 0.95 = 0.475.
		if (candidates.size() > 1)
			score = 1.0 / candidates.size();
		
		if (simpleClassNames != 0)
			score *= Math.pow(0.95, simpleClassNames);
		
		List<Match> result = NameResolverUtils.createMatches(candidates, score, null);
		// The exact name scores just under 1.0, lower the stronger the other candidates are. With
		// a candidate score of 0.475 it gets 0.99525.
		if (exactMatch)
			result.add(new Match(1.0 - 0.01 * score, className, null));
		return result;
	}
}
