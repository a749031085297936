/*
 * Removes one keyword from one UML element when the command runs. The factory wraps the element
 * and keyword into Parameters, and doExecute reads both back through getData and hands them to the
 * element's removeKeyword.
 */
package com.velmetia.obf.delete;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;

public class RemoveKeywordCommand extends UmlCommand<RemoveKeywordCommand.Parameters> {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<RemoveKeywordCommand, Parameters> {
		
		@Override
		public RemoveKeywordCommand create(Parameters parameters) {
			return new RemoveKeywordCommand(parameters);
		}

	}
	
	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final Element element;
		public final String keyword;
		
		public Parameters(Element element, String keyword) {
			this.element = element;
			this.keyword = keyword;
		}
	}

	public RemoveKeywordCommand(Parameters parameters) {
		super("Remove Keyword", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// Neither field is checked, so a null element throws here. The command returns OK whatever
		// removeKeyword does when the element lacks the keyword.
		Parameters data = getData();
		data.element.removeKeyword(data.keyword);
		return Status.OK_STATUS;
	}

}
