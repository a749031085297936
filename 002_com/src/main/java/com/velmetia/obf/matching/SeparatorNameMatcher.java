/*
 * Offers the dotted name rewritten with "::" separators as a single candidate with a fixed score
 * of 0.51. A name without dots yields no match.
 */
package com.velmetia.obf.matching;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Classifier;

import com.velmetia.obf.reporting.ErrorReporter;

public class SeparatorNameMatcher extends NullResolver
{
	@Override
	public List<Match> resolveCandidates(Classifier owner, String className, Collection<String> availableClasses,
		 IProgressMonitor monitor, ErrorReporter reporter)
	{
		String withPoints = className.replace(".", "::");
		// Unchanged after replacement means the name contained no dot.
		if (withPoints.equals(className))
			return Collections.emptyList();
		
		return NameResolverUtils.createMatches(Collections.singletonList(withPoints), 0.51, null);
	}
}
