/*
 * Sets or clears the default value of a Property or Parameter from text. doExecute reads the
 * current default as a string and stops if it equals the new text. Otherwise it parses the text
 * with ValueSpecifications into a new value specification that replaces the old one.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.ValueSpecification;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.emf.util.ValueSpecifications;

public class SetDefaultValueCommand extends UmlCommand<SetDefaultValueCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetDefaultValueCommand, Arguments> {
		@Override
		public SetDefaultValueCommand create(Arguments arguments) {
			return new SetDefaultValueCommand(arguments);
		}
	}

	protected SetDefaultValueCommand(Arguments arguments) {
		super(UmlLabMessages.SetDefaultOperation_0, arguments);
	}

	public static class Arguments extends UmlCommandArguments {
		public final Element element;
		public final String defaultValue;

		public Arguments(Element element, String defaultValue) {
			this.element = element;
			this.defaultValue = defaultValue;
			// Validation runs in the constructor, so an element of any other type fails with
			// IllegalArgumentException before a command exists.
			validate();
		}

		private void validate() {
			if (!((element instanceof Parameter) || (element instanceof Property)))
				throw new IllegalArgumentException("This parameter can only be used with the types Parameter or Property");
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		final Element element = getData().element;
		ValueSpecification valueSpecification = null;
		if (element instanceof Property) {
			valueSpecification = ((Property) element).getDefaultValue();
		} else if (element instanceof Parameter) {
			valueSpecification = ((Parameter) element).getDefaultValue();
		}
		// A missing default counts as null. Two nulls count as unchanged, while null against any
		// string, even an empty one, counts as a change.
		final String oldValue = valueSpecification != null ? valueSpecification.stringValue() : null;
		final String newValue = getData().defaultValue;
		boolean valueChanged;
		if (oldValue != null && newValue != null) {
			valueChanged = !oldValue.equals(newValue);
		} else if (oldValue == null && newValue == null) {
			valueChanged = false;
		} else {
			valueChanged = true;
		}
		// If nothing changed, the method returns CANCEL_STATUS instead of OK; for example, an old
		// default of 5 and new text of 5.
		if (!valueChanged)
			return Status.CANCEL_STATUS;
		ValueSpecification defaultValue = null;
		// Null, empty or whitespace-only text leaves defaultValue null, which clears the existing
		// default. For example, new text of two spaces against an old default of 5 removes the
		// default.
		if (newValue != null && newValue.trim().length() > 0) {
			defaultValue = ValueSpecifications.parseValueSpecification(newValue);
		}
		if (element instanceof Property) {
			((Property) element).setDefaultValue(defaultValue);
		} else if (element instanceof Parameter) {
			((Parameter) element).setDefaultValue(defaultValue);
		}
		return Status.OK_STATUS;
	}
}
