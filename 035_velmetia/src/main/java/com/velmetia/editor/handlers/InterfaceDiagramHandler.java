package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Interface2;

import org.eclipse.uml2.uml.Interface;

/**
 * This refactoring command handler converts an Interface in the diagram to a
 * DataType.
 */
public class InterfaceDiagramHandler extends AbstractRefactoringHandler<Interface> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velmetia.editor.handlers.AbstractRefactoringHandler#createController
	 * (com.velmetia.editor.DiagramEditor,
	 * com.velmetia.diagrams.DiagramElement, java.lang.Object)
	 */
	@Override
	protected UmlCommand.UmlCommandArguments createController(DiagramEditor editingDomain,
			DiagramElement modelElement, Interface element) {
		// No target metaclass is passed.
		return new ConvertToDataTypeOperation.Parameters(element, editingDomain,
				modelElement);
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
