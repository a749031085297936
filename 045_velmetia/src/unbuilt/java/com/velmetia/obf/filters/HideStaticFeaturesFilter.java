package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierElementModel;

import org.eclipse.uml2.uml.Feature;

/**
 * This filter hides static features.
 */
public final class HideStaticFeaturesFilter
	extends AbstractHideFilter {
	/**
	 * The filter id.
	 */
	public static final String HIDE_STATIC_FILTER_ID = "com.velmetia.diagrams.editor.filter.hideStaticFeatures"; //$NON-NLS-1$

	/**
	 * The default constructor.
	 * 
	 * @throws IllegalArgumentException
	 *             if an illegal argument occurs
	 */
	public HideStaticFeaturesFilter()
		throws IllegalArgumentException {
		super(HIDE_STATIC_FILTER_ID);
	}

	/**
	 * Tests whether the filter applies to the passed diagram element or not. </p>
	 * 
	 * @param e
	 *            the element to be tested
	 * @return <code>true</code> if the filter applies for the passed element,
	 *         otherwise <code>false</code>
	 */
	@Override
	protected boolean appliesTo(final DiagramElement e) {
		// Classifiers and their contained elements are tested, but only those whose semantic
		// element is a Feature can match.
		if (e instanceof Classifier2
			|| e instanceof ClassifierElementModel) {
			return true;
		}
		return false;
	}

	/**
	 * Tests whether the filter matches the passed element or not.
	 * 
	 * @param e
	 *            the element to be tested
	 * @return <code>true</code> if the filter matches the passed element,
	 *         otherwise <code>false</code>
	 */
	@Override
	protected boolean matches(final DiagramElement e) {
		final Object element = getContext().getModelResolver().getSemanticElement(e);
		// A UML Classifier2 is not a Feature, so only static attributes and operations match.
		// Non-static features and null never match.
		if (element instanceof Feature) {
			if (((Feature) element).isStatic()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected DiagramStyle getFilterStyle() {
		// Returns null, since this filter applies no colour or font change.
		return null;
	}

	/**
	 * Returns the URI of this visual filter.
	 * 
	 * @return the URI/IRI
	 */
	@Override
	protected String getVisualFilterUri() {
		return "http://ns.ixveza.de/umllab/visual-filters/hideStaticFeatures"; //$NON-NLS-1$
	}

	/**
	 * Returns the id of this filter.
	 * 
	 * @return the filter id
	 */
	protected String getFilterId() {
		return HIDE_STATIC_FILTER_ID;
	}
}
