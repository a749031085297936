/*
 * Creates a public PackageImport from the source element's Namespace to the target Package. The
 * import is inserted into the diagram, recorded as the result, and then the companion commands
 * run.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.VisibilityKind;

import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

/**
 * I create a public package import from a Namespace to a Package.
 */
public class CreatePackageImportCommand extends LinkCommand<PackageImport> {

	public CreatePackageImportCommand(DiagramEditor domain) {
		super(Messages.CreatePackageImportCommand_0, domain, ElementTypeIcons.packageImportIcon);
	}

	public void doExecute() {
		// Model elements of other kinds make these casts throw ClassCastException before anything
		// is created.
		Namespace source = (Namespace)getSource().getModelElement();
		Package  target = (Package) getTarget().getModelElement();
		PackageImport pi = source.createPackageImport(target, VisibilityKind.PUBLIC_LITERAL);
		insertIntoDiagram(pi);
		// The result is set after the diagram insertion here, the reverse of the package merge
		// command.
		setResult(pi);
		executeCompanionCommands();
	}
}
