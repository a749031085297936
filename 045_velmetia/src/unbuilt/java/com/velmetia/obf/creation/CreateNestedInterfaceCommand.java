/*
 * Adds a new interface nested inside an existing class or interface node. The owner node is
 * resolved to its model element, and the interface is created and recorded as the new element. It
 * is then appended to the owner's nested classifiers.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.palette.DiagramContext;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.diagrams.ClassifierNode;

public class CreateNestedInterfaceCommand extends RequestCommandBase<Interface>
{
	private ClassifierNode owner;
	
	public CreateNestedInterfaceCommand(DiagramContext editingDomain, ClassifierNode owner)
	{
		super(Messages.CreateNestedInterfaceCommand_0, editingDomain, ElementTypes.INTERFACE, owner);
		this.owner = owner;
	}

	@Override
	public void doExecute()
	{
		Classifier2 umlOwner = (Classifier2) getDiagramModel().toModelElement(owner);

		Interface iface = UMLFactory.eINSTANCE.createInterface();
		iface.setName("");
		setNewElement(iface);

		// A Class owner or an Interface owner gets the interface in its nested classifiers; these
		// are the two owner kinds handled here.
		if (umlOwner instanceof org.eclipse.uml2.uml.Class)
		{
			((org.eclipse.uml2.uml.Class) umlOwner).getNestedClassifiers().add(iface);
		}
		else if (umlOwner instanceof Interface)
		{
			((Interface) umlOwner).getNestedClassifiers().add(iface);
		}
	}
}
