package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.commands.AbstractCreateCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.layout.PlaceElementCommand;
import com.velmetia.obf.util.NameGenerator;

public class CreatePackageCommand extends AbstractCreateCommand<Package> {

	public CreatePackageCommand(DiagramEditor domain) {
		super(Messages.CreatePackageCommand_0, domain, ElementTypeIcons.packageIcon);
	}

	public void doExecute() {
		Package newPackage = UMLFactory.eINSTANCE.createPackage();
		String nname = NameGenerator.uniqueName(getDiagram().getOwningPackage(), Messages.NewPackageDefaultName, true);
		newPackage.setName(nname);
		setResult(newPackage);

		//look up the part for validation
		if( !(getAdvisor().lookupPart(newPackage, null,  true) instanceof com.velmetia.uml.diagrams.classifier.Package) ){
			//no package part is available for the new package
			throw new RuntimeException(Messages.CreatePackageCommand_1);
		}

		// Add it to the UML
		getDiagram().getOwningPackage().getPackagedElements().add(newPackage);
		// Add it to the diagram
		DiagramObject connection = addToDiagram(newPackage);
		// Places the new node at the bounds from getConstraint().
		PlaceElementCommand command = new PlaceElementCommand(connection, getDiagram());
		command.setBounds(getConstraint());
		command.execute();
	}
}
