package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * This refactoring command handler converts a Class in the diagram to a
 * Primitive Type.
 */
public class ClassPrimitiveHandler extends AbstractRefactoringHandler<Class> {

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
  protected java.lang.Class<Class> getElementType() {
    // Class here is the imported UML Class, so the return type has to name java.lang.Class in
    // full.
    return Class.class;
  }

}
