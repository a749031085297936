/*
 * Hides property and operation rows whose UML model element is not public or has no visibility
 * set. isApplicable limits the filter to Property2 and Operation2 rows, and matchesElement picks
 * the non-public ones among them. getDiagramOverrides supplies the invisible style used for those
 * rows, and the filter ID is also returned as the command ID.
 */
package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Property2;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

@SuppressWarnings("nls")
public final class HideNonPublicFilter extends Filter {

	public static final String ID = "com.velmetia.diagrams.editor.filter.hideNonPublicElements";

	public HideNonPublicFilter() throws IllegalArgumentException {
		super(ID);
	}

	@Override
	protected boolean isApplicable(DiagramObject element) {
		return element instanceof Property2 || element instanceof Operation2;
	}

	@Override
	protected boolean matchesElement(DiagramObject element) {
		// A row whose model element is not a NamedElement falls through to false and stays
		// visible.
		Object umlElement = element.getModelElement();
		if (umlElement instanceof NamedElement) {
			VisibilityKind visibility = ((NamedElement) umlElement).getVisibility();
			// A missing visibility counts as non-public, so such a row is hidden too.
			if (visibility == null)
				return true;
			// The integer value is compared with PUBLIC: a private feature gives PRIVATE, which
			// differs, so the method returns true and the row is hidden.
			if (visibility.getValue() != VisibilityKind.PUBLIC) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected VisualStyle getDiagramOverrides() {
		// Matching rows are not drawn while the filter is on.
		VisualStyle hidden = DiagramsFactory.eINSTANCE.createVisualStyle();
		hidden.setVisible(false);
		return hidden;
	}

	@Override
	protected String getNamespace() {
		return "http://ns.vendor.example/umllab/visual-filters/hideNonPublicElements";
	}

	@Override
	protected String getCommandId() {
		return ID;
	}

}
