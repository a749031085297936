package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToClassOperation;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.operations.Command2;
import com.velmetia.uml.diagrams.classifier.InterfacePart;

import org.eclipse.uml2.uml.Interface;

/**
 * This refactoring command handler converts an Interface in the diagram to a
 * Class.
 */
public class InterfaceHandler extends AbstractRefactoringHandler<Interface> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velmetia.editor.handlers.AbstractRefactoringHandler#createController
	 * (com.velmetia.diagrams.editor.DiagramEditor,
	 * com.velmetia.diagrams.DiagramElement, java.lang.Object)
	 */
	@Override
	protected Command2.Operation createController(DiagramEditor editingDomain,
			DiagramElement modelElement, Interface element) {
		// Here the interface's diagram element is cast to InterfacePart, not ClassifierPart. Any
		// other diagram element type throws ClassCastException.
		return new ConvertToClassOperation(element, editingDomain,
				(InterfacePart) modelElement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velmetia.editor.handlers.AbstractRefactoringHandler#getElementType()
	 */
	@Override
	protected java.lang.Class<Interface> getElementType() {
		// This is the type token for the generic parameter. The method signature ties it to the
		// UML Interface at compile time.
		return Interface.class;
	}

}
