/*
 * Renames a NamedElement through the shared text-edit params, and exposes the current name as the
 * value being edited.
 */
package com.velmetia.obf.commands;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.NamedElement;

public class RenameCommand extends TextEditCommand {

	public static class RenameCommandFactory extends	UmlCommand.UmlCommandFactory<TextEditCommand, TextEditParams> {
		@Override
		public TextEditCommand create(TextEditParams arg) {

			// Returns null for any element that is not a NamedElement, so callers must check
			// before running; this guard keeps the casts below valid.
			return (arg.element instanceof NamedElement) ? new RenameCommand(arg) : null;
		}
	}

	public RenameCommand(TextEditParams params) {
		super("Rename", params);
	}
	
	@Override
	public String getCurrentValue() {

		// Read before execution, this is the name the rename replaces.
		return ((NamedElement) getData().element).getName();
	}


	@Override
	protected IStatus doExecute(IProgressMonitor progressMonitor, IAdaptable info) {

		((NamedElement) getData().element).setName(getData().newText);
		
		return Status.OK_STATUS;
	}
}
