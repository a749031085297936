/*
 * Moves one end of a package import to the namespace given at construction. executeKindOne makes
 * that namespace the importing namespace. executeKindTwo makes it the imported package, which
 * requires it to be a Package. Each kind refreshes the import through the context after changing
 * it.
 */
package com.velmetia.obf.reconnect;

import com.velmetia.commands.reconnect.ReconnectKindCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageImport;

public class ReconnectPackageImportCommand extends ReconnectKindCommand {

	private final PackageImport packageImport;
	private Namespace importingNamespace;

	public ReconnectPackageImportCommand(DiagramEditor editingDomain, PackageImport packageImport, Namespace importingNamespace,
			ConnectionEnd connectionEnd) {
		super(Messages.ReconnectPackageImportCommand_0, editingDomain, connectionEnd);
		this.packageImport = packageImport;
		this.importingNamespace = importingNamespace;
	}

	protected void executeKindOne() {
		// A null namespace changes nothing and is logged with an IllegalArgumentException.
		if (importingNamespace != null) {
			packageImport.setImportingNamespace(importingNamespace);
			getContext().updateElement(packageImport);
		} else {
			UmlLabLogger.getInstance().log(Messages.ReconnectPackageImportCommand_1, new IllegalArgumentException());
		}
	}

	protected void executeKindTwo() {
		// instanceof is also false for null, so the log message then ends with "null" instead of a
		// class name.
		if (importingNamespace instanceof org.eclipse.uml2.uml.Package) {
			packageImport.setImportedPackage((org.eclipse.uml2.uml.Package) importingNamespace);
			getContext().updateElement(packageImport);
		} else {
			UmlLabLogger.getInstance().log(Messages.ReconnectPackageImportCommand_2 + (importingNamespace != null ? Messages.ReconnectPackageImportCommand_3 + importingNamespace.getClass().getSimpleName() : "null"), new IllegalArgumentException()); //$NON-NLS-1$
		}
	}

}
