package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToDataTypeOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * This refactoring command handler converts a DataType in the diagram to an
 * Enumeration.
 */
public class DataTypeEnumerationHandler extends AbstractRefactoringHandler<DataType> {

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
    // The target metaclass is passed explicitly as ENUMERATION.
    return new ConvertToDataTypeOperation.Parameters(element, editingDomain,
        modelElement, UMLPackage.Literals.ENUMERATION);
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
