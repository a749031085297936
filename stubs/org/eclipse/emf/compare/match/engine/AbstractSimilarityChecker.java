// Stand-in for EMF Compare 1.x org.eclipse.emf.compare.match.engine.AbstractSimilarityChecker (the library
// is not served): rates how alike two model elements are, from 0 (unlike) to 1 (alike).
package org.eclipse.emf.compare.match.engine;

import org.eclipse.emf.compare.FactoryException;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractSimilarityChecker {

	protected final MatchSettings settings;

	protected AbstractSimilarityChecker(MatchSettings settings) {
		this.settings = settings;
	}

	/**
	 * Returns the similarity of the two elements, from 0 to 1.
	 */
	public abstract double absoluteMetric(EObject obj1, EObject obj2) throws FactoryException;
}
