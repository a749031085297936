package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Class;

/**
 * This refactoring command handler converts a Class in the diagram to a
 * DataType.
 */
public class ClassTypeHandler extends AbstractRefactoringHandler<Class> {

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
			DiagramElement modelElement, Class element) {
		// Unlike the enumeration and primitive variants, no target metaclass is passed.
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
	protected java.lang.Class<Class> getElementType() {
		// Class here is the imported UML Class, which shadows java.lang.Class, so the return type
		// has to spell out java.lang.Class.
		return Class.class;
	}

}
