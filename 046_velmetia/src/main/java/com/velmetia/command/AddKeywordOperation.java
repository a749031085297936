/*
 * Adds a keyword to a UML element as an undoable command. Parameters carries the element and the
 * keyword, Factory builds the operation from them, and doExecute applies it. There are no
 * preconditions beyond a non-null element.
 */
package com.velmetia.command;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.UmlCommand;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;

public class AddKeywordOperation extends UmlCommand<AddKeywordOperation.Parameters> {

	public static class Factory extends UmlCommand.UmlCommandFactory<AddKeywordOperation, AddKeywordOperation.Parameters> {
		@Override
		public AddKeywordOperation create(Parameters params) {
			return new AddKeywordOperation(params);
		}
	}

	public AddKeywordOperation(Parameters parameters) {
		super(UmlLabMessages.AddKeywordOperation_0, parameters);
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// Runs in one step without a progress monitor; whatever addKeyword does with a keyword
		// already present is left to UML2, and this method always reports OK.
		this.getData().element.addKeyword(this.getData().keyword);
		return Status.OK_STATUS;
	}


	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final Element element;
		public final String keyword;
		public Parameters(Element element, String keyword) {
			this.element = element;
			this.keyword = keyword;
		}
	}
}
