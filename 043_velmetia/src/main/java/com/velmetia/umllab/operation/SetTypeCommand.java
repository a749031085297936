package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * {@link UmlCommand} for changing the type of {@link TypedElement TypedElements} and {@link Operation Operations}.
 */
public class SetTypeCommand extends UmlCommand<SetTypeCommand.Arguments> {

	/**
	 * The factory for creating the {@link SetTypeCommand SetTypeCommands}.
	 *
	 */
	public static class Factory extends UmlCommandFactory {
		/**
		 * Creates a {@link SetTypeCommand} for the given arguments.
		 */
		public SetTypeCommand createSetTypeCommand(SetTypeCommand.Arguments appliedData) {
			return new SetTypeCommand(appliedData);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public UmlCommand create(UmlCommandArguments appliedData) {
			// Any other argument type fails here with ClassCastException.
			return createSetTypeCommand((SetTypeCommand.Arguments) appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetTypeCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * The {@link TypedElement Element}.
		 */
		public final Element element;
		/**
		 * The new value.
		 */
		public final Type type;

		/**
		 * Constructor for the {@link Arguments}.
		 *
		 * @param element
		 *            The {@link TypedElement Element}.
		 * @param type
		 *            The type for the element.
		 */
		public Arguments(Element element, Type type) {
			this.element = element;
			this.type = type;

			// Validation runs at construction, so an argument object never holds an element that
			// is neither an Operation nor a TypedElement. A null element fails too, since
			// instanceof is false for null.
			validate();
		}

		private void validate() {
			if (!(element instanceof Operation) && !(element instanceof TypedElement)) {
				throw new IllegalArgumentException("This parameter can only be used with the types Operation "
						+ "or TypedElement");
			}
		}
	}

	/**
	 * This is static because it is evaluated inside the super call, before the instance exists.
	 * Operations and typed elements get different labels.
	 */
	private static String labelFor(Arguments args) {
		return (args.element instanceof Operation) ? UmlLabMessages.SetTypeOperation_0
				: UmlLabMessages.SetTypeOperation_1;
	}

	/**
	 * Constructs the {@link SetTypeCommand}.
	 *
	 * @param config
	 *            the arguments for this command.
	 */
	public SetTypeCommand(SetTypeCommand.Arguments config) {
		super(labelFor(config), config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// Operation is tested first and cast separately because in UML2 an Operation is not a
		// TypedElement. A null type is passed through.
		if (getData().element instanceof Operation) {
			((Operation) getData().element).setType(getData().type);
		} else {
			((TypedElement) getData().element).setType(getData().type);
		}
		return Status.OK_STATUS;
	}
}
