/*
 * Creates a Stereotype in the editor's package and places it on the diagram. That package must be
 * a Profile, or an IllegalStateException is thrown before anything is created. The stereotype is
 * named, recorded as the result, added to the profile's owned stereotypes, inserted into the
 * diagram and sized.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;

/**
 * I create a Stereotype in the diagram's Profile and place it on the diagram.
 */
public class CreateStereotypeCommand extends ElementCommand<Stereotype> {

	public CreateStereotypeCommand(DiagramEditor domain) {
		super(Messages.CreateStereotypeCommand_0, domain, ElementTypeIcons.stereotypeIcon);
	}

	public void doExecute() {
        Package owningNamespace = getEditor().getPackage();
        // A plain Package cannot own stereotypes here, so the command fails early instead of
        // creating an orphan.
        if( !(owningNamespace instanceof Profile) ){
        	throw new IllegalStateException(Messages.CreateStereotypeCommand_1);
        }
        Profile profile = (Profile) owningNamespace;
        Stereotype cmodel = UMLFactory.eINSTANCE.createStereotype();
        // The default name comes from NewClassDefaultName and is made unique within the profile.
        cmodel.setName(UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewClassDefaultName, true));
        setResult(cmodel);
        profile.getOwnedStereotypes().add(cmodel);
        // Add it to the diagram
		DiagramObject connection = insertIntoDiagram(cmodel);
		// The bounds command needs the diagram object returned by the insertion, so it runs last.
		SetBoundsCommand command = new SetBoundsCommand(connection, getEditor());
		command.setBounds(getConstraint());
		command.execute();
	}
}
