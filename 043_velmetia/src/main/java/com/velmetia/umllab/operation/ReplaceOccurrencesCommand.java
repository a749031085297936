package com.velmetia.umllab.operation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;

import com.velmetia.umllab.operation.UmlCommand.AccessMode;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.emf.util.FeatureSupport.ReferenceCallback;

/**
 * Replaces every use of a type as the type of a typed element or an operation with another type.
 */
public class ReplaceOccurrencesCommand extends UmlCommand<ReplaceOccurrencesCommand.Parameters> {
	/**
	 * The command's user-presentable name.
	 */
	private static final String TITLE = "Replace occurrences";

	/**
	 * Factory for this command.
	 */
	public static class Factory extends UmlCommandFactory<ReplaceOccurrencesCommand, Parameters> {

		@Override
		public ReplaceOccurrencesCommand create(Parameters parameters) {
			return new ReplaceOccurrencesCommand(parameters);
		}
	}

	/**
	 * The command data.
	 */
	public static class Parameters extends UmlCommandArguments {

		/**
		 * The type which is to be completely replaced.
		 */
		public final Type type;

		/**
		 * The new type which is to be set for {@code type}'s occurrences.
		 */
		public final Type newType;

		public Parameters(Type type, Type newType) {
			this.type = type;
			this.newType = newType;
		}
	}

	/**
	 * Creates a new command instance.
	 * 
	 * @param parameters
	 *            The command's formal parameters.
	 */
	public ReplaceOccurrencesCommand(Parameters parameters) {
		super(TITLE, parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException, CoreException {
		// Collects everything that references the old type. The results are split by feature
		// below.
		ReferenceCallback refCallback = ReferenceCallback.referenceCallback(getData().type);
		
		// this list will hold the arguments of all subcommands of the composite command
		List commands = new ArrayList();
		
		// Only references held by the typed-element type feature count here. Objects that are not
		// TypedElements are skipped.
		for (Object obj: refCallback.getReferences(UMLPackage.Literals.TYPED_ELEMENT__TYPE)) {
			if (obj instanceof TypedElement) {
				TypedElement typedElement = (TypedElement) obj;
				commands.add(new SetTypeCommand.Arguments(typedElement, getData().newType));
			}
		}
		
		// Operations hold their type through a separate feature, so they are gathered in a second
		// pass.
		for (Object obj: refCallback.getReferences(UMLPackage.Literals.OPERATION__TYPE)) {
			if (obj instanceof Operation) {
				Operation operation = (Operation) obj;
				commands.add(new SetTypeCommand.Arguments(operation, getData().newType));
			}
		}
		
		// execute the command list only if there's anything to execute
		if (commands.size() > 0) {
			// All the collected type changes run as one composite operation under this command's
			// title, not as separate commands.
			final CompositeOperation.Data compositeArguments = new CompositeOperation.Data(TITLE, commands);
			OperationExecutor.getInstance().executeOperation(compositeArguments, monitor);
		}
		
		// Returns OK whether or not any reference to the old type was found.
		return Status.OK_STATUS;
	}
	
	/**
	 * Write access, because the types of model elements are changed.
	 */
	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}
	
}
