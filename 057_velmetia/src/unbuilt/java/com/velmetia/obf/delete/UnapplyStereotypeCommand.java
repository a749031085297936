/*
 * Removes a stereotype application from the element it extends, starting from the diagram view
 * that shows it.
 */
package com.velmetia.obf.delete;

import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Use this Command to unapply a stereotype.
 * 
 */
public class UnapplyStereotypeCommand extends EditorCommand {

	private final NamedAttribute view;

	/**
	 * Creates a new {@link UnapplyStereotypeCommand}.
	 */
	public UnapplyStereotypeCommand(DiagramEditor editor, NamedAttribute view, String msg) {
		super(msg, editor);
		this.view = view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
		// The context maps the view to the stereotype application object. UMLUtil then gives both
		// its base element and its stereotype, and unapplyStereotype needs the two together.
		EObject stereoType = (EObject) getContext().toModelObject(view);
		Element baseElement = UMLUtil.getBaseElement(stereoType);
		Stereotype stereotype = UMLUtil.getStereotype(stereoType);
		baseElement.unapplyStereotype(stereotype);
	}
}
