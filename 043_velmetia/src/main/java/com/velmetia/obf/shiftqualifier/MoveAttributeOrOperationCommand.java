package com.velmetia.obf.shiftqualifier;

import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;

/**
 * Command to move a property or operation from one class to another.
 */
public class MoveAttributeOrOperationCommand extends MoveElementsCommand {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<MoveElementsCommand, Parameters> {
		
		/**
		 * Returns the {@link MoveElementsCommand} for {@link MoveAttributeOrOperationCommand}
		 * if the elements to move are {@link Property}, {@link Operation} or {@link Behavior} and
		 * the target is a {@link Classifier}. Null otherwize.
		 * @param parameters parameters
		 * @return the {@link MoveElementsCommand} for {@link MoveAttributeOrOperationCommand}
		 * @see UmlCommand.UmlCommandFactory#create(UmlCommand.UmlCommandArguments)
		 */
		@Override
		public MoveElementsCommand create(Parameters parameters) {
			// Properties and Operations are accepted for any Classifier target. A Behavior is
			// accepted only when the target is a Class, which the cast in doExecute relies on. Any
			// other element makes the factory return null.
			for(EObject obj : parameters.elements) {
				if(!(obj instanceof Property
						|| obj instanceof Operation
						|| (obj instanceof Behavior && parameters.target instanceof org.eclipse.uml2.uml.Class))) {
					return null;
				}
			}
			// The target is checked only after the element loop. A target that is not a Classifier
			// gives null even when every element qualified.
			if(parameters.target instanceof Classifier) {
				return new MoveAttributeOrOperationCommand(parameters);
			}
			return null;
		}

	}
	
	/**
	 * Constructor.
	 * @param parameters parameters
	 */
	public MoveAttributeOrOperationCommand(Parameters parameters) {
		super("Move attribute or operation", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		
		Classifier targetClass = (Classifier) getData().target;
		
		// The factory guarantees that each element matches one of the three branches. Property is
		// tested first, then Operation, then Behavior.
		for(EObject movedElement : getData().elements) {
			
			if(movedElement instanceof Property) {
				ClassifierUtil.getOwnedAttributes(targetClass).add((Property) movedElement);
			} else if(movedElement instanceof Operation) {
				ClassifierUtil.getOwnedOperations(targetClass).add((Operation) movedElement);
			} else if(movedElement instanceof Behavior) {
				((org.eclipse.uml2.uml.Class)targetClass).getOwnedBehaviors().add((Behavior) movedElement);
			}
		}
		
		return Status.OK_STATUS;
	}

}
