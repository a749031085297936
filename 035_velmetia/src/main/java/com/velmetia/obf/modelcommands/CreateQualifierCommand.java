/*
 * Adds a qualifier Property to the Property behind an association end. doExecute resolves the
 * owner, names the new property, records it as the result and appends it to the owner's
 * qualifiers.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;

/**
 * I create a new qualifier {@link Property} on a property.
 */
public class CreateQualifierCommand extends ElementCommand<Property> {

	private final AssociationEnd ownerProperty;

	public CreateQualifierCommand(DiagramEditor domain, AssociationEnd ownerProperty) {
		super(Messages.CreateQualifierCommand_0, domain, ElementTypeIcons.propertyIcon, ownerProperty);
		this.ownerProperty = ownerProperty;
	}

	public void doExecute() {
		// The association end itself is passed to resolve, not its model element as in the other
		// commands; the cast requires a Property back.
		Property owner = (Property) UmlLabPlugin.resolve(ownerProperty);
		Property qualifier = UMLFactory.eINSTANCE.createProperty();
		// Uniqueness is checked in the owner property's namespace, not among its existing
		// qualifiers.
		qualifier.setName(UniqueNames.uniqueNameInNamespaceWithFlag(owner.getNamespace(), Messages.NewAttributeDefaultName, true));
		setResult(qualifier);
		owner.getQualifiers().add(qualifier);
	}
}
