package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Enumeration;

/**
 * This refactoring command handler converts an Enumeration in the diagram to a
 * DataType.
 */
public class EnumerationHandler extends AbstractRefactoringHandler<Enumeration> {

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
      DiagramElement modelElement, Enumeration element) {
    // No target metaclass is passed here.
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
  protected java.lang.Class<Enumeration> getElementType() {
    // This is the type token for the generic parameter. The method signature ties it to
    // Enumeration at compile time.
    return Enumeration.class;
  }

}
