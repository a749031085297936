/*
 * Adds a qualifier to the property behind a classifier view. The view is resolved to a Property,
 * and a uniquely named property is created, recorded and appended to its qualifiers.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.NameUtils;
import com.velmetia.uml.diagrams.classifier.ClassifierView;

public class CreateQualifierCommand extends RequestCommandBase<Property>
{
	private final ClassifierView property;

	public CreateQualifierCommand(DiagramEditor editingDomain, ClassifierView property)
	{
		super(Messages.CreateQualifierCommand_0, editingDomain, ElementTypes.QUALIFIER, property);
		this.property = property;
	}

	@Override
	public void doExecute()
	{
		Property umlProperty = (Property) getDiagramModel().toModelElement(property);
		Property qualifier = UMLFactory.eINSTANCE.createProperty();
		// The name is made unique within the qualified property's namespace and uses the default
		// attribute name.
		qualifier.setName(NameUtils.uniqueName(umlProperty.getNamespace(), 
				Messages.NewAttributeDefaultName, true));
		setNewElement(qualifier);

		umlProperty.getQualifiers().add(qualifier);
	}
}
