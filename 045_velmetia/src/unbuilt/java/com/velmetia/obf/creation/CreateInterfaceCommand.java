/*
 * Creates a new interface in the diagram's current package and shows it at the creation bounds.
 * The interface is named and recorded as the new element, then added to the package. It then gets
 * a view, which a bounds command sizes and places.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.NameUtils;
import com.velmetia.command.SetBoundsCommand;

public class CreateInterfaceCommand extends RequestCommandBase<Interface>
{
	public CreateInterfaceCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreateInterfaceCommand_0, editingDomain, ElementTypes.INTERFACE);
	}

	@Override
	public void doExecute()
	{
		Interface newInterface = UMLFactory.eINSTANCE.createInterface();
		// The default name is made unique within the context package, the same package the
		// interface joins below.
		newInterface.setName(NameUtils.uniqueName(getContext().getPackage(), 
				Messages.NewInterfaceDefaultName, true));
		setNewElement(newInterface);

		getContext().getPackage().getPackagedElements().add(newInterface);
		DiagramElement newInterfaceDiagramElem = addView(newInterface);
		SetBoundsCommand setBoundsCommand = new SetBoundsCommand(newInterfaceDiagramElem, getContext());
		setBoundsCommand.setBounds(getCreationBounds());
		setBoundsCommand.execute();
	}
}
