package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToClassOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.DataType;

/**
 * This refactoring command handler converts a DataType in the diagram to a
 * Class.
 */
public class DataTypeHandler extends AbstractRefactoringHandler<DataType> {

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
      DiagramElement modelElement, DataType element) {
    // This produces a Class from the DataType.
    return new ConvertToClassOperation.Parameters(element, editingDomain,
        modelElement);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.velmetia.editor.handlers.AbstractRefactoringHandler#getElementType()
   */
  @Override
  protected java.lang.Class<DataType> getElementType() {
    // In UML, Enumeration and PrimitiveType are subtypes of DataType, so an instanceof test
    // against this token also accepts them.
    return DataType.class;
  }

}
