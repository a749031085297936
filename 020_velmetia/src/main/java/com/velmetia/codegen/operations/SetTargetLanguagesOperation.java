/*
 * Sets the target languages of a UML package as a UmlCommand labelled by OPERATION_NAME. The
 * factory creates the command from a parameter object that holds the package and the language
 * names. doExecute hands both to UmlLabUtil, but only when neither is null.
 */
package com.velmetia.codegen.operations;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetTargetLanguagesOperation extends UmlCommand<SetTargetLanguagesOperation.SetTargetLanguagesParameters> {
	
	public static final String OPERATION_NAME = "Set target languages"; //$NON-NLS-1$

	/**
	 * Only route to a new operation from outside this package and its subclasses, because the
	 * constructor is protected.
	 */
	public static class SetTargetLanguagesOperationFactory extends
			UmlCommand.UmlCommandFactory<SetTargetLanguagesOperation, SetTargetLanguagesParameters> {

		public SetTargetLanguagesOperationFactory() {
		}
		
		@Override
		public SetTargetLanguagesOperation create(SetTargetLanguagesParameters parameters) {
			return new SetTargetLanguagesOperation(parameters);
		}
	}
	
	/**
	 * Protected, so other callers create the operation through the factory.
	 */
	protected SetTargetLanguagesOperation(SetTargetLanguagesParameters parameters) {
		super(OPERATION_NAME, parameters);
	}
	
	public static class SetTargetLanguagesParameters extends UmlCommand.UmlCommandArguments {

		public final org.eclipse.uml2.uml.Package pkg;
		/**
		 * Passed to UmlLabUtil unchanged; an empty collection goes through, and only null is
		 * rejected.
		 */
		public final Collection<String> languages;
		
		public SetTargetLanguagesParameters(org.eclipse.uml2.uml.Package pkg, Collection<String> languages) {
			this.pkg = pkg;
			this.languages = languages;
		}

	}
	
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Collection<String> languages = getData().languages;
		org.eclipse.uml2.uml.Package pkg = getData().pkg;
		// Both values are required; if either is null, nothing changes and CANCEL_STATUS is
		// returned instead of OK_STATUS.
		if (pkg != null && languages != null) {
			UmlLabUtil.getInstance().setTargetLanguages(pkg, languages);
			return Status.OK_STATUS;
		}
		return Status.CANCEL_STATUS;
	}

}
