/*
 * Hides property and operation rows whose UML model element is a static feature. isApplicable
 * limits the filter to Property2 and Operation2 rows, and matchesElement tests the static flag.
 * getDiagramOverrides gives the invisible style for matching rows, and the filter ID also serves
 * as the command ID.
 */
package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Property2;

import org.eclipse.uml2.uml.Feature;

@SuppressWarnings("nls")
public final class HideStaticFilter extends Filter {

	public static final String ID = "com.velmetia.diagrams.editor.filter.hideStaticFeatures";

	public HideStaticFilter() throws IllegalArgumentException {
		super(ID);
	}

	@Override
	protected boolean isApplicable(DiagramObject element) {
		return element instanceof Property2 || element instanceof Operation2;
	}

	@Override
	protected boolean matchesElement(DiagramObject element) {
		Object umlElement = element.getModelElement();
		// A model element that is not a Feature has no static flag to test, so its row stays
		// visible.
		if (umlElement instanceof Feature) {
			if (((Feature) umlElement).isStatic()) {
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
		return "http://ns.vendor.example/umllab/visual-filters/hideStaticFeatures";
	}

	@Override
	protected String getCommandId() {
		return ID;
	}

}
