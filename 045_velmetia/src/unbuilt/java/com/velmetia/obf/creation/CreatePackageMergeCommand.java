/*
 * Creates a package merge from the source package to the target package and records it as the new
 * element. It then adds the merge's view and refreshes connections.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.PackageMerge;

import com.velmetia.obf.command.RelationshipCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;

public class CreatePackageMergeCommand extends RelationshipCommandBase<PackageMerge>
{
    public CreatePackageMergeCommand(DiagramEditor editingDomain)
    {
        super(Messages.CreatePackageMergeCommand_0, editingDomain, ElementTypes.PACKAGE_MERGE);
    }

	@Override
	public void doExecute()
	{
		// Both ends must be packages; the casts throw otherwise.
		org.eclipse.uml2.uml.Package merger = (org.eclipse.uml2.uml.Package) getSourceView().getElement();
		org.eclipse.uml2.uml.Package importedPackage = (org.eclipse.uml2.uml.Package) getTargetView().getElement();

		// The merge is created through the source package, so that package owns it.
		PackageMerge aMerge = merger.createPackageMerge(importedPackage);
		setNewElement(aMerge);
		
		addView(aMerge);
		refreshConnections();		
	}
}
