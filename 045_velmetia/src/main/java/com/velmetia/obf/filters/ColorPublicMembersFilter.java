package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Color;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Property2;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * This filter changes the colour of public features to green.
 */
public final class ColorPublicMembersFilter
	extends Filter {
	/**
	 * The filter id.
	 */
	public static final String COLOR_PUBLIC_MEMBERS_FILTER_ID = "com.velmetia.diagrams.editor.filter.colorpublicmembers"; //$NON-NLS-1$

	/**
	 * The filter style.
	 */
	private final VisualStyle filterStyle;

	/**
	 * The default constructor.
	 */
	public ColorPublicMembersFilter() {
		super(COLOR_PUBLIC_MEMBERS_FILTER_ID);
		// One style instance is built here and returned by every getFilterStyle call, so all
		// matched members share it; changing it later affects them all.
		filterStyle = DiagramsFactory.eINSTANCE.createVisualStyle();
		final Color style = UtilFactory.eINSTANCE.createColor();
		// Pure green (red 0, green 255, blue 0), drawn in bold.
		style.setBlue(0);
		style.setGreen(255);
		style.setRed(0);
		filterStyle.setFontColor(style);
		filterStyle.setBold(true);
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
	protected boolean isApplicable(final DiagramObject e) {
		// Only member elements are coloured; classifiers themselves never get this style.
		return e instanceof Property2 || e instanceof Operation2;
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
	protected boolean matchesElement(final DiagramObject e) {
		// A semantic element that is not a NamedElement, including null, never matches.
		final Object element = e.getModelElement();
		if (element instanceof NamedElement) {
			// A member whose visibility is null does not match here, whereas
			// HideNonPublicElementsFilter treats null as non-public.
			if (((NamedElement) element).getVisibility() == VisibilityKind.PUBLIC_LITERAL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the EMF style that this visual filter should apply.
	 * 
	 * @return the EMF style
	 */
	@Override
	protected VisualStyle getDiagramOverrides() {
		return filterStyle;
	}

	/**
	 * Returns the URI of this visual filter.
	 * 
	 * @return the URI/IRI
	 */
	@Override
	protected String getNamespace() {
		return "http://ns.ixveza.de/umllab/visual-filters/colorpublicmembers"; //$NON-NLS-1$
	}

	/**
	 * Returns the id of this filter.
	 * 
	 * @return the filter id
	 */
	@Override
	protected String getCommandId() {
		return COLOR_PUBLIC_MEMBERS_FILTER_ID;
	}
}
