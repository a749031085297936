package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.ConvertToInterfaceOperation;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Class;

/**
 * This refactoring command handler converts a Class in the diagram to an
 * Interface.
 */
public class ClassDiagramHandler extends AbstractRefactoringHandler<Class> {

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
    // This produces an Interface.
    return new ConvertToInterfaceOperation.Parameters(element, editingDomain,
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
    // Class here is the imported UML Class, which shadows java.lang.Class in this file.
    return Class.class;
  }

}
