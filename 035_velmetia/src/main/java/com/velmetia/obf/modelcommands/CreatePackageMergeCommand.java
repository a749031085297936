/*
 * Creates a PackageMerge from the source Package to the target Package. It records the merge as
 * the result, inserts it into the diagram and then runs the companion commands.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageMerge;

import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

/**
 * I create a package merge between two packages.
 */
public class CreatePackageMergeCommand extends LinkCommand<PackageMerge> {

	public CreatePackageMergeCommand(DiagramEditor domain) {
		super(Messages.CreatePackageMergeCommand_0, domain, ElementTypeIcons.packageMergeIcon);
	}

	public void doExecute() {
		Package source = (Package)getSource().getModelElement();
		Package target = (Package) getTarget().getModelElement();
		// Both ends must be Packages; any other model element fails at the casts above.
		PackageMerge pm = source.createPackageMerge(target);
		setResult(pm);
		insertIntoDiagram(pm);
		executeCompanionCommands();
	}
}
