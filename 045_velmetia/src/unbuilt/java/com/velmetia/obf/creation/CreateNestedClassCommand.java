/*
 * Adds a new class nested inside an existing class or interface shown as a classifier node. The
 * owner node is resolved to its model element, and a uniquely named class is created and recorded
 * as the new element. The class is then appended to the owner's nested classifiers; no view or
 * bounds are set here.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.palette.DiagramContext;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.NameUtils;
import com.velmetia.diagrams.ClassifierNode;

public class CreateNestedClassCommand extends RequestCommandBase<org.eclipse.uml2.uml.Class>
{
	private ClassifierNode owner;
	
	public CreateNestedClassCommand(DiagramContext editingDomain, ClassifierNode owner)
	{
		super(Messages.CreateNestedClassCommand_0, editingDomain, ElementTypes.CLASS, owner);
		this.owner = owner;
	}

	@Override
	public void doExecute()
	{
		// The owner node must map to a Classifier2 or this cast throws.
		Classifier2 umlOwner = (Classifier2) getDiagramModel().toModelElement(owner);

		org.eclipse.uml2.uml.Class klass = UMLFactory.eINSTANCE.createClass();
		// Uniqueness is checked against the context package, not against the owner's nested
		// classifiers.
		klass.setName(NameUtils.uniqueName(getContext().getPackage(),
				Messages.NewInnerClassDefaultName, true));
		setNewElement(klass);

		if (umlOwner instanceof org.eclipse.uml2.uml.Class)
		{
			((org.eclipse.uml2.uml.Class) umlOwner).getNestedClassifiers().add(klass);
		}
		else if (umlOwner instanceof Interface)
		{
			((Interface) umlOwner).getNestedClassifiers().add(klass);
		}
	}
}
