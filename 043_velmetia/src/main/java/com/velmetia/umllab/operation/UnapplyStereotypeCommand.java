package com.velmetia.umllab.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Command to unapply a {@link Stereotype} from a {@link Element UML Element}.
 *
 */
public class UnapplyStereotypeCommand extends ResultCommand<UnapplyStereotypeCommand.Arguments, EObject> {
	/**
	 * Factory for {@link UnapplyStereotypeCommand UnapplyStereotypeCommands}.
	 */
	public static class Factory extends UmlCommandFactory<UnapplyStereotypeCommand, UnapplyStereotypeCommand.Arguments> {

		@Override
		public UnapplyStereotypeCommand create(UnapplyStereotypeCommand.Arguments appliedData) {
			return new UnapplyStereotypeCommand(appliedData);
		}
	}

	/**
	 * Arguments for the {@link UnapplyStereotypeCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * The {@link Stereotype} to be unapplied.
		 */
		public final Stereotype stereotype;

		/**
		 * The {@link Element} from which the {@link Stereotype} should be unapplied.
		 */
		public final Element element;

		/**
		 * Constructor of the {@link Arguments} with the {@link Stereotype} to unapply and the {@link Element} which
		 * unapply the Stereotype from.
		 *
		 * @param element
		 *            {@link Element} which unapply the Stereotype from.
		 * @param stereotype
		 *            {@link Stereotype} to unapply.
		 */
		public Arguments(Element element, Stereotype stereotype) {
			this.element = element;
			this.stereotype = stereotype;
		}
	}

	/**
	 * Constructor for the {@link UnapplyStereotypeCommand}.
	 *
	 * @param config
	 *            The arguments for this command.
	 */
	public UnapplyStereotypeCommand(Arguments config) {
		super("Unapply stereotype", config);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// Both values are dereferenced below, so neither may be null.
		Element element = getData().element;
		Stereotype stereotype = getData().stereotype;

		// Check if stereotype is applied on given element
		if (!element.isStereotypeApplied(stereotype)) {
			// Given stereotype is not applied on element, therefore nothing can be unapplied
			String stereoName = stereotype.getQualifiedName();
			// Only named elements have a qualified name; other elements appear in the message
			// through toString.
			String elementName = element instanceof NamedElement ? ((NamedElement) element).getQualifiedName() : element
					.toString();
			String message = String.format("Cannot unapply stereotype: '%s' is not applied on given element '%s'",
					stereoName,
					elementName);
			// A stereotype that is not applied is reported as an ERROR status instead of calling
			// unapplyStereotype. The result is left unset on this path.
			return new Status(IStatus.ERROR, "com.velmetia.umllab", message);
		}

		// Do unapply
		EObject unapplyResult = element.unapplyStereotype(stereotype);
		// The result is the object returned by unapplyStereotype.
		setResult(unapplyResult);
		return Status.OK_STATUS;
	}

}
