package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.NameLabel;
import com.velmetia.diagrams.NameOwner;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

import org.eclipse.uml2.uml.NamedElement;

public class NameSync extends BindingOwner {
	@Override
	public void sync(ChangeNotifier upd) {
		NamedElement element = (NamedElement) upd.getElement();
		NameOwner shape = (NameOwner) upd.getShape();

		NameLabel label = shape.getNameLabel();
		if (label == null) {
			label = DiagramsFactory.eINSTANCE.createNameLabel();
		}
		String text = element.getName();
		// A null name is shown as empty text.
		if (text == null) {
			text = ""; //$NON-NLS-1$
		}
		if (!text.equals(label.getText())) {
			label.setText(text);
		}
		// A new label is attached only after its text is set; an existing one is left in place.
		if (shape.getNameLabel() != label) {
			shape.setNameLabel(label);
		}
	}
}
