/*
 * Resolves a simple name by walking the UML classifier tree outward from the owner, scoring each
 * classifier whose name equals the requested one. It checks the current classifier, descends into
 * its nested classifiers, then climbs to the enclosing classifier and repeats, skipping the branch
 * it came up from. Each step multiplies the score by a penalty, so nearer hits rank higher.
 */
package com.velmetia.obf.matching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Searches for a classifier with the given simple name among the nested and
 * enclosing classifiers of the owner.
 */
public class ClassifierNameSearch extends NullResolver {
	@Override
	public List<Match> resolveCandidates(Classifier owner, String name,
			Collection<String> candidates, IProgressMonitor monitor, ErrorReporter reporter)
	{
		List<Match> matches = new ArrayList<>();
		// Passing the owner as both the start and the previous node marks the first call. The base
		// score is 1.0 when no candidate names were given, otherwise 0.9.
		searchClassifier(owner, owner, name, candidates, matches, candidates.size() == 0 ? 1.0 : 0.9);
		return matches;
	}

	protected void searchClassifier(Classifier parent, Classifier old,
			String name, Collection<String> candidates,
			List<Match> matches, double score)
	{
		if (parent == null)
			return;
		
		String parentName = parent.getName();
		// The reference comparison makes a null name match a classifier with a null name.
		if (name == parentName || (name != null && name.equals(parentName)))
			matches.add(new Match(score, NameResolverUtils.qualifiedNameOf(parent), null));
		
		// Search in children.
		for (Iterator<?> iter = parent.getOwnedMembers().iterator(); iter.hasNext();)
		{
			NamedElement child = (NamedElement) iter.next();
			// Skips the classifier this call climbed up from, whose subtree was already searched.
			if (child == old)
				continue;
			
			if (child instanceof Classifier)
			{
				Classifier classifier = (Classifier) child;
				// A null previous node means descent never climbs again. Only the owner's own
				// nested classifiers keep the full score: from 0.9, a direct nested class scores
				// 0.9 and its nested class 0.72.
				searchClassifier(classifier, null, name, candidates, matches,
								 score * (old == parent ? 1 : 0.8));
			}
		}
		
		// Climbing happens only on the first call and during ascent, never while descending.
		if (old != null)
		{
			Element owner = parent.getOwner();
			if (owner instanceof Classifier)
			{
				Classifier owningClassifier = (Classifier) owner;

				// Each enclosing level costs a factor of 0.99, so from 0.9 the enclosing
				// classifier itself scores 0.891.
				searchClassifier(owningClassifier, parent, name, candidates,
							 matches, score * 0.99);
			}
		}
	}
}
