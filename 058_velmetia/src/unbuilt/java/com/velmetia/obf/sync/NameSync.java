/*
 * Copies a UML element's name into the shape's text label, creating the label when it is absent.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.NamedElement;

public class NameSync extends Handler {
	@Override
	public void apply(VisualElementAdapter upd) {
		NamedElement element = (NamedElement) upd.getElement();
		NamedNode shape = (NamedNode) upd.getDiagramItem();

		TextLabel label = shape.getLabel();
		if (label == null) {
			label = DiagramsFactory.eINSTANCE.createTextLabel();
		}
		String text = element.getName();
		// A null name is shown as an empty string, so an unnamed element still gets a label.
		if (text == null) {
			text = ""; //$NON-NLS-1$
		}
		if (!text.equals(label.getText())) {
			label.setText(text);
		}
		// A newly created label is attached here; an existing one is not set again.
		if (shape.getLabel() != label) {
			shape.setLabel(label);
		}
	}
}
