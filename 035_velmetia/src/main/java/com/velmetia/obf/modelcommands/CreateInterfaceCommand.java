/*
 * Creates a UML Interface in the editor's package and puts it on the diagram. doExecute names it,
 * records it as the result, adds it to the package's packaged elements, inserts it into the
 * diagram and then sizes it.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;

public class CreateInterfaceCommand extends ElementCommand<Interface> {

	public CreateInterfaceCommand(DiagramEditor domain) {
		super(Messages.CreateInterfaceCommand_0, domain, ElementTypeIcons.interfaceIcon);
	}

	public void doExecute() {
		Interface interf = UMLFactory.eINSTANCE.createInterface();
		interf.setName(UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewInterfaceDefaultName, true));
		setResult(interf);
		getEditor().getPackage().getPackagedElements().add(interf);
		// The diagram object returned by the insertion is the one the bounds command resizes, so
		// insertion must come before the bounds step.
		DiagramObject connection = insertIntoDiagram(interf);
		SetBoundsCommand command = new SetBoundsCommand(connection, getEditor());
		command.setBounds(getConstraint());
		command.execute();
	}
}
