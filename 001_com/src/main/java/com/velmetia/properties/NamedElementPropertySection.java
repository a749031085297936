/*
 * Edits the name of the selected named elements through one text field. doRefresh shows the name
 * they all share. On commit, each element gets a set-feature operation on the name attribute, but
 * only when the text differs from that shared name.
 */
package com.velmetia.properties;

import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

public class NamedElementPropertySection extends TextPropertySection<NamedElement> {

	public NamedElementPropertySection() {
		super(EditorMessages.NamedElementPropertySection_0);
	}

	protected UmlCommandArguments createNameCommand(NamedElement element) {
		// With two elements named "A" and "B" the field shows "", so typing "C" renames both,
		// while leaving it empty creates no command.
		if (getCommonName().equals(text.getText())) {
			return null;
		} else {
			return new SetFeatureOperation.Data(EditorMessages.NamedElementPropertySection_0, element,
					UMLPackage.Literals.NAMED_ELEMENT__NAME, text.getText());
		}
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, NamedElement.class, Element.class);
	}

	@Override
	public void doRefresh() {
		text.setText(getCommonName());
	}

	/**
	 * Returns "" when there are no elements or the names differ; a null name differs from any
	 * other name.
	 */
	private String getCommonName() {
		String result = null;
		boolean first = true;

		for (NamedElement next : elements) {
			if (first) {
				result = next.getName();
				first = false;
			} else if (result == null ? next.getName() != null : !result.equals(next.getName())) {
				result = null;
				break;
			}
		}

		return result != null ? result : "";
	}

	@Override
	protected UmlCommandArguments createCommand(NamedElement element) {
		return createNameCommand(element);
	}
}
