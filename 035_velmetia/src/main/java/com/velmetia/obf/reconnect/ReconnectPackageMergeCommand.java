/*
 * Moves one end of a package merge to the package given at construction. executeKindOne sets it as
 * the receiving package and executeKindTwo sets it as the merged package, with no further checks.
 */
package com.velmetia.obf.reconnect;

import com.velmetia.commands.reconnect.ReconnectKindCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.PackageMerge;

public class ReconnectPackageMergeCommand extends ReconnectKindCommand {

	private final org.eclipse.uml2.uml.Package receivingPackage;
	private final PackageMerge packageMerge;

	public ReconnectPackageMergeCommand(DiagramEditor editingDomain, PackageMerge packageMerge, org.eclipse.uml2.uml.Package receivingPackage,
			ConnectionEnd connectionEnd) {
		super(Messages.ReconnectPackageMergeCommand_0, editingDomain, connectionEnd);
		this.packageMerge = packageMerge;
		this.receivingPackage = receivingPackage;
	}

	protected void executeKindOne() {
		packageMerge.setReceivingPackage(receivingPackage);
	}

	protected void executeKindTwo() {
		packageMerge.setMergedPackage(receivingPackage);
	}

}
