package com.velmetia.obf.filters;

import com.velmetia.diagrams.DecorationContext;
import com.velmetia.diagrams.DiagramElement2;
import com.velmetia.uml.diagrams.classifier.AttributeModel;
import com.velmetia.uml.diagrams.classifier.OperationModel;

import org.eclipse.uml2.uml.Feature;

@SuppressWarnings("nls")
public final class HideStaticFilter extends ElementFilter {

	public static final String ID = "com.velmetia.diagrams.editor.filter.hideStaticFeatures";

	public HideStaticFilter() throws IllegalArgumentException {
		super(ID);
	}

	@Override
	protected boolean accepts(DiagramElement2 element) {
		// Only attributes and operations are candidates.
		return element instanceof AttributeModel || element instanceof OperationModel;
	}

	@Override
	protected boolean matches(DiagramElement2 element) {
		Object umlElement = getEditor().getElementMapper()
				.getModelElement(element);
		// Model elements that are not Features never match. Only features flagged static do.
		if (umlElement instanceof Feature) {
			if (((Feature) umlElement).isStatic()) {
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
		return "http://ns.vendor.example/umllab/visual-filters/hideStaticFeatures";
	}

	@Override
	protected String getCommandId() {
		return ID;
	}

}
