/*
 * Creates a UML Package in the editor's package and places it on the diagram. doExecute names it
 * and records it as the result, then checks that the context maps it to a diagram Package. Only if
 * that check passes is it added to the model, inserted into the diagram and sized to the command's
 * constraint.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;

public class CreatePackageCommand extends ElementCommand<Package> {

	public CreatePackageCommand(DiagramEditor domain) {
		super(Messages.CreatePackageCommand_0, domain, ElementTypeIcons.packageIcon);
	}

	public void doExecute() {
		Package newPackage = UMLFactory.eINSTANCE.createPackage();
		String nname = UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewPackageDefaultName, true);
		newPackage.setName(nname);
		// The result is recorded before the mapping check, so it is already set when that check
		// throws a RuntimeException and the package is left out of the model.
		setResult(newPackage);

		//look up the part for validation
		if( !(getContext().mapElement(newPackage, null, true) instanceof com.velmetia.uml.diagrams.classifier.Package) ){
			//no package part is available for the new package
			throw new RuntimeException(Messages.CreatePackageCommand_1);
		}

		// Add it to the UML
		getEditor().getPackage().getPackagedElements().add(newPackage);
		// Add it to the diagram
		DiagramObject connection = insertIntoDiagram(newPackage);
		// Bounds come from getConstraint and are applied to the diagram object just inserted.
		SetBoundsCommand command = new SetBoundsCommand(connection, getEditor());
		command.setBounds(getConstraint());
		command.execute();
	}
}
