package com.velmetia.obf.filters;

import com.velmetia.diagrams.DecorationContext;
import com.velmetia.diagrams.DiagramElement2;
import com.velmetia.uml.diagrams.classifier.AttributeModel;
import com.velmetia.uml.diagrams.classifier.OperationModel;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

@SuppressWarnings("nls")
public final class HideNonPublicFilter extends ElementFilter {

	public static final String ID = "com.velmetia.diagrams.editor.filter.hideNonPublicElements";

	public HideNonPublicFilter() throws IllegalArgumentException {
		super(ID);
	}

	@Override
	protected boolean accepts(DiagramElement2 element) {
		// Only attributes and operations are candidates, so the classifiers holding them are never
		// matched.
		return element instanceof AttributeModel || element instanceof OperationModel;
	}

	@Override
	protected boolean matches(DiagramElement2 element) {
		Object umlElement = getEditor().getElementMapper()
				.getModelElement(element);
		// Model elements that are not NamedElement never match.
		if (umlElement instanceof NamedElement) {
			VisibilityKind visibility = ((NamedElement) umlElement).getVisibility();
			// A missing visibility counts as non-public, so such features match too.
			if (visibility == null)
				return true;
			if (visibility.getValue() != VisibilityKind.PUBLIC) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected DecorationContext getStyle() {
		return null;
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
