/*
 * Sets or clears the isLeaf flag of a redefinable element. The Factory builds the command from an
 * Arguments pair of element and flag.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.RedefinableElement;

import com.velmetia.uml.messages.UmlLabMessages;

public class SetLeafCommand extends UmlCommand<SetLeafCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetLeafCommand, Arguments> {
		@Override
		public SetLeafCommand create(Arguments arguments) {
			return new SetLeafCommand(arguments);
		}
	}

	protected SetLeafCommand(Arguments arguments) {
		super(UmlLabMessages.SetLeafOperation_0, arguments);
	}

	/**
	 * Any redefinable element can be the target, not only properties.
	 */
	public static class Arguments extends UmlCommandArguments {
		public final RedefinableElement redefinableElement;
		public final boolean value;

		public Arguments(RedefinableElement redefinableElement, boolean value) {
			this.redefinableElement = redefinableElement;
			this.value = value;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// With a null element nothing changes, but the command still returns OK.
		if (getData().redefinableElement != null)
			getData().redefinableElement.setIsLeaf(getData().value);
		return Status.OK_STATUS;
	}
}
