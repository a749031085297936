package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * This refactoring command handler converts an Interface in the diagram to a
 * Primitive Type.
 */
public class InterfacePrimitiveHandler extends AbstractRefactoringHandler<Interface> {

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
    // The target metaclass is passed explicitly as PRIMITIVE_TYPE.
    return new ConvertToDataTypeOperation.Parameters(element, editingDomain,
        modelElement, UMLPackage.Literals.PRIMITIVE_TYPE);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.velmetia.editor.handlers.AbstractRefactoringHandler#getElementType()
   */
  @Override
  protected java.lang.Class<Interface> getElementType() {
    // This is the type token for the generic parameter. The method signature ties it to the UML
    // Interface at compile time.
    return Interface.class;
  }

}
