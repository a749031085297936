/*
 * Adds a new public property with a unique default name to the UML classifier behind a diagram
 * classifier node. The node is fixed when the command is constructed, but it is only resolved to
 * its UML classifier inside doExecute.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

public class CreateAttributeCommand extends ElementCommand<Property>
{
	private final Classifier2 ownerClassifier;

	public CreateAttributeCommand(final DiagramEditor ed, final Classifier2 ownerClassifier)
	{
		super(Messages.CreateAttributeCommand_0, ed, ElementTypeIcons.attributeIcon, ownerClassifier);
		this.ownerClassifier = ownerClassifier;
		// The null check runs after the superclass constructor and the field assignment, so a null
		// owner is rejected with IllegalArgumentException only at that point.
		if (ownerClassifier == null)
			throw new IllegalArgumentException(Messages.CreateAttributeCommand_1);
	}

	public void doExecute()
	{
		final Classifier umlClassifier = (Classifier) UmlLabPlugin.resolve(ownerClassifier.getModelElement());
		
		final Property o = UMLFactory.eINSTANCE.createProperty();
		// The name is made unique within the classifier before the property joins it.
		o.setName(UniqueNames.uniqueNameInNamespaceWithFlag(umlClassifier, Messages.NewAttributeDefaultName, true));
		o.setVisibility(VisibilityKind.PUBLIC_LITERAL);
		
		setResult(o);
		// The result is set before the property is attached to the classifier's owned attributes.
		ClassifierUtil.getOwnedAttributes(umlClassifier).add(o);
	}
}
