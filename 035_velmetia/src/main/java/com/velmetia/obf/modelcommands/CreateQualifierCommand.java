package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.commands.AbstractCreateCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.NameGenerator;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;

/**
 * I create a new qualifier {@link Property} on a property.
 */
public class CreateQualifierCommand extends AbstractCreateCommand<Property> {

	private final AssociationEnd ownerProperty;

	public CreateQualifierCommand(DiagramEditor domain, AssociationEnd ownerProperty) {
		super(Messages.CreateQualifierCommand_0, domain, ElementTypeIcons.propertyIcon, ownerProperty);
		this.ownerProperty = ownerProperty;
	}

	public void doExecute() {
		Property owner = (Property) getAdvisor().resolveElement(ownerProperty);
		Property qualifier = UMLFactory.eINSTANCE.createProperty();
		// Uniqueness is checked in the owning property's namespace, not among its existing
		// qualifiers.
		qualifier.setName(NameGenerator.uniqueName(owner.getNamespace(), Messages.NewAttributeDefaultName, true));
		setResult(qualifier);
		// The qualifier is owned by the property and is not placed on the diagram.
		owner.getQualifiers().add(qualifier);
	}
}
