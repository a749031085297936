package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierElementModel;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * This filter hides all non-public elements.
 */
public final class HideNonPublicElementsFilter
	extends AbstractHideFilter {
	/**
	 * The filter id.
	 */
	public static final String HIDE_NON_PUBLIC_FILTER_ID = "com.velmetia.diagrams.editor.filter.hideNonPublicElements"; //$NON-NLS-1$

	/**
	 * The default constructor.
	 * 
	 * @throws IllegalArgumentException
	 *             if an illegal argument occurs
	 */
	public HideNonPublicElementsFilter()
		throws IllegalArgumentException {
		super(HIDE_NON_PUBLIC_FILTER_ID);
	}

	/**
	 * Tests whether the filter applies to the passed diagram element or not. </p>
	 * 
	 * @param e
	 *            the element to be tested
	 * @return <code>true</code> if the filter applies for the passed element,
	 *         otherwise <code>false</code>
	 */
	protected boolean appliesTo(final DiagramElement e) {
		// Both classifiers and their contained elements are tested, so a non-public classifier can
		// match as well as a non-public member of a public one.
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
	protected boolean matches(final DiagramElement e) {
		final Object element = getContext().getModelResolver().getSemanticElement(e);
		// Semantic elements that are not NamedElements, including null, never match.
		if (element instanceof NamedElement) {
			final VisibilityKind visibility = ((NamedElement) element).getVisibility();
			// A missing visibility counts as non-public, so such elements match too. The int value
			// is compared rather than the enum literal.
			if (visibility == null || visibility.getValue() != VisibilityKind.PUBLIC) {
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
	protected String getVisualFilterUri() {
		return "http://ns.ixveza.de/umllab/visual-filters/hideNonPublicElements"; //$NON-NLS-1$
	}

	/**
	 * Returns the id of this filter.
	 * 
	 * @return the filter id
	 */
	protected String getFilterId() {
		return HIDE_NON_PUBLIC_FILTER_ID;
	}
}
