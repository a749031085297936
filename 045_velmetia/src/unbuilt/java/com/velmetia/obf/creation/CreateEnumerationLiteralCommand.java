/*
 * Adds a uniquely named literal to an enumeration. The owner is found by resolving the model of
 * the edit part given through setModelProvider, not the classifier element passed to the
 * constructor, so setModelProvider must be called before execution.
 */
package com.velmetia.obf.creation;

import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.classifier.editparts.ClassifierEditPart2;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierElement;

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateEnumerationLiteralCommand extends RequestCommandBase<EnumerationLiteral> {
    private ClassifierEditPart2 modelProvider;

    public CreateEnumerationLiteralCommand(DiagramEditor editingDomain, ClassifierElement element) {
        super(Messages.CreateEnumerationLiteralCommand_0, editingDomain, ElementTypes.ENUMERATION_LITERAL, element);
    }

    public void setModelProvider(ClassifierEditPart2 modelProvider) {
        this.modelProvider = modelProvider;
    }

    @Override
    public void doExecute() {
        EnumerationLiteral newEnumerationLiteral = UMLFactory.eINSTANCE.createEnumerationLiteral();
        
        // Without a model provider this dereference fails, and the resolved model must be an
        // Enumeration for the cast to hold.
        Enumeration owner = (Enumeration) getEditingDomain().resolve(modelProvider.getModel());
        
        newEnumerationLiteral.setName(NameUtil.uniqueName(owner, Messages.NewEnumerationLiteralDefaultName, true));
        // Setting the enumeration attaches the literal to the owner's literals.
        newEnumerationLiteral.setEnumeration(owner);
        
        setCreatedElement(newEnumerationLiteral);
    }
}
