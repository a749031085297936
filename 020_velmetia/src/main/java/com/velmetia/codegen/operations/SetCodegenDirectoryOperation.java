/*
 * Wraps a change of a UML element's code generation directory as a UmlCommand. The factory builds
 * the command from an immutable parameter object. doExecute then writes the directory to
 * CodeGenSettings, as the path's string form or as null.
 */
package com.velmetia.codegen.operations;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.codegen.ui.editors.Messages;
import com.velmetia.obf.codegen.CodeGenSettings;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;

/**
 * Set the codegen directory for a UML Element.
 *
 */
public class SetCodegenDirectoryOperation extends UmlCommand<SetCodegenDirectoryOperation.SetCodegenDirectoryParameters> {

	/**
	 * Factory for this command; each create call wraps the given parameters in a new operation.
	 */
	public static class SetCodegenDirectoryOperationFactory extends
			UmlCommand.UmlCommandFactory<SetCodegenDirectoryOperation, SetCodegenDirectoryParameters> {

		@Override
		public SetCodegenDirectoryOperation create(SetCodegenDirectoryParameters parameters) {
			return new SetCodegenDirectoryOperation(parameters);
		}
	}
	
	public SetCodegenDirectoryOperation(SetCodegenDirectoryParameters parameters) {
		// The label comes from the Messages bundle, and the parameters are kept by UmlCommand and
		// read back through getData() in doExecute.
		super(Messages.SetCodegenDirectoryOperation_0, parameters);
	}

	public static class SetCodegenDirectoryParameters extends UmlCommand.UmlCommandArguments {

		public final Element element;
		/**
		 * May be null, which clears the setting by passing a null string on.
		 */
		public final IPath directory;
		
		public SetCodegenDirectoryParameters(Element element, IPath directory) {
			this.element = element;
			this.directory = directory;
		}
	}
	
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		IPath directory = getData().directory;
		// A null path is passed as null instead of calling toString on it; a path such as src/gen
		// is stored as the string "src/gen".
		CodeGenSettings.setCodegenDirectory(getData().element, 
				directory == null ? null : directory.toString());
		// OK is reported whenever setCodegenDirectory returns without throwing.
		return Status.OK_STATUS;
	}
}
