/*
 * Adds a public attribute, with a generated default name made unique within the classifier, to the
 * model classifier behind a diagram classifier element.
 */
package com.velmetia.obf.creation;

import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierElement;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

public class CreateAttributeCommand extends RequestCommandBase<Property> {
    private final ClassifierElement owner;
    
    public CreateAttributeCommand(DiagramEditor editingDomain, ClassifierElement owner) {
        super(Messages.CreateAttributeCommand_0, editingDomain, ElementTypes.ATTRIBUTE, owner);
        
        this.owner = owner;
        
        // The check comes after super has already received the owner, so a null owner is rejected
        // only once the base constructor has run.
        if (owner == null) {
            throw new IllegalArgumentException(Messages.CreateAttributeCommand_1);
        }
    }

    @Override
    public void doExecute() {
        Classifier2 classifier = (Classifier2) getEditingDomain().resolve(owner);
        
        Property property = UMLFactory.eINSTANCE.createProperty();
        // The name is made unique within the classifier before the property is added to its
        // attributes.
        property.setName(NameUtil.uniqueName(classifier, Messages.NewAttributeDefaultName, true));
        property.setVisibility(VisibilityKind.PUBLIC_LITERAL);
        
        setCreatedElement(property);
        
        classifier.getAttributes().add(property);
    }
}
