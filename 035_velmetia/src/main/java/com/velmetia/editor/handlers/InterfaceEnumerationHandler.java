package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.operations.Command2;
import com.velmetia.uml.diagrams.classifier.ClassifierPart;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * This refactoring command handler converts an Interface in the diagram to an
 * Enumeration.
 */
public class InterfaceEnumerationHandler extends AbstractRefactoringHandler<Interface> {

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
    // The target metaclass is passed explicitly as ENUMERATION. The diagram element must be a
    // ClassifierPart, or the cast throws ClassCastException.
    return new ConvertToDataTypeOperation(element, editingDomain,
        (ClassifierPart) modelElement, UMLPackage.Literals.ENUMERATION);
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
