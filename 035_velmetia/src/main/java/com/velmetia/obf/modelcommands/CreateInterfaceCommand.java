package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.commands.AbstractCreateCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.layout.PlaceElementCommand;
import com.velmetia.obf.util.NameGenerator;

public class CreateInterfaceCommand extends AbstractCreateCommand<Interface> {

	public CreateInterfaceCommand(DiagramEditor domain) {
		super(Messages.CreateInterfaceCommand_0, domain, ElementTypeIcons.interfaceIcon);
	}

	public void doExecute() {
		Interface interf = UMLFactory.eINSTANCE.createInterface();
		// The name is made unique within the diagram's owning package, which is the package the
		// interface joins below.
		interf.setName(NameGenerator.uniqueName(getDiagram().getOwningPackage(), Messages.NewInterfaceDefaultName, true));
		setResult(interf);
		getDiagram().getOwningPackage().getPackagedElements().add(interf);
		DiagramObject connection = addToDiagram(interf);
		// Places the new node at the bounds from getConstraint().
		PlaceElementCommand command = new PlaceElementCommand(connection, getDiagram());
		command.setBounds(getConstraint());
		command.execute();
	}
}
