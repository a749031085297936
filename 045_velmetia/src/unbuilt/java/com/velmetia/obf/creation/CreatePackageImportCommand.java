/*
 * Creates a public package import from the namespace at the source end to the package at the
 * target end. It then adds the import's view, records it as the new element and refreshes
 * connections.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.VisibilityKind;

import com.velmetia.obf.command.RelationshipCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;

public class CreatePackageImportCommand extends RelationshipCommandBase<PackageImport>
{
    public CreatePackageImportCommand(DiagramEditor editingDomain)
    {
        super(Messages.CreatePackageImportCommand_0, editingDomain, ElementTypes.PACKAGE_IMPORT);
    }

	@Override
	public void doExecute()
	{
		// Both ends are read straight from the views' elements and cast; a wrong kind at either
		// end throws ClassCastException.
		Namespace importingNamespace = (Namespace) getSourceView().getElement();
		org.eclipse.uml2.uml.Package importedPackage = (org.eclipse.uml2.uml.Package) getTargetView().getElement();
		
		PackageImport anImport = importingNamespace.createPackageImport(importedPackage, VisibilityKind.PUBLIC_LITERAL);
		addView(anImport);
		setNewElement(anImport);
		refreshConnections();		
	}
}
