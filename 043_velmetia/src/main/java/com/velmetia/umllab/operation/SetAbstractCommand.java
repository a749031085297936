/*
 * Sets or clears the abstract flag on a UML classifier or behavioral feature. Because the
 * constructor is protected, code outside the package and its subclasses builds the command through
 * Factory.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

public class SetAbstractCommand extends UmlCommand<SetAbstractCommand.Parameters> {

	public static class Factory extends UmlCommandFactory<SetAbstractCommand, Parameters> {

		@Override
		public SetAbstractCommand create(Parameters parameters) {
			return new SetAbstractCommand(parameters);
		}
	}

	protected SetAbstractCommand(Parameters parameters) {
		super(UmlLabMessages.SetAbstractOperation_0, parameters);
	}

	public static class Parameters extends UmlCommandArguments {

		public final Element element;
		public final boolean value;

		/**
		 * The two overloads limit element to a Classifier or a BehavioralFeature at compile time,
		 * although it is stored as a plain Element.
		 */
		public Parameters(Classifier element, boolean value) {
			this.element = element;
			this.value = value;
		}

		public Parameters(BehavioralFeature element, boolean value) {
			this.element = element;
			this.value = value;

		}

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) {
		// A null element leaves the model untouched and still reports OK; the runtime type of the
		// stored element decides which setter is called.
		if(null != getData().element) {
			if(getData().element instanceof Classifier) {
				((Classifier) getData().element).setIsAbstract(getData().value);
			} else if(getData().element instanceof BehavioralFeature) {
				((BehavioralFeature) getData().element).setIsAbstract(getData().value);
			}

		}
		return Status.OK_STATUS;
	}

}
