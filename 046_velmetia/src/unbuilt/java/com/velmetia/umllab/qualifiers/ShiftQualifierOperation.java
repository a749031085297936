/*
 * Moves a qualifier property within its owner's qualifier list by a signed offset, clamping the
 * result to the ends of the list. Nothing changes when the owner or the qualifier is null, and the
 * operation always reports OK.
 */
package com.velmetia.umllab.qualifiers;

import com.velmetia.command.ModelOperation;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

/**
 * Operation to shift a qualifier.
 */

public class ShiftQualifierOperation extends
		ModelOperation<ShiftQualifierOperation.Parameters>{

	public static class Factory extends
			ModelOperation.OperationFactory<ShiftQualifierOperation, Parameters> {
		@Override
		public ShiftQualifierOperation create(Parameters parameters) {
			return new ShiftQualifierOperation(parameters);
		}

	}
	
	public ShiftQualifierOperation(Parameters parameters) {
		super("Shift Qualifier",parameters);
		
	}

	/**
	 * Structure to hold arguments.
	 */
	public static class Parameters extends ModelOperation.Arguments {
		final public Property qualifier;
		final public Property owner;
		/**
		 * Negative values move toward the front, positive values toward the end.
		 */
		public int offset;
		public Parameters(Property owner, Property qualifier, int offset) {
			this.owner = owner;
			this.qualifier = qualifier;
			this.offset = offset;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) {
		Property owner = getArguments().owner;
		Property qualifier = getArguments().qualifier;
		if (null != owner && null != qualifier) {
			List<Property> children = owner.getQualifiers();
			// The target index is taken from the position before removal. A qualifier absent from
			// the list has index -1, so it is inserted rather than moved.
			int pos = children.indexOf(qualifier) + getArguments().offset;
			// For [a,b,c], moving c with offset -5 gives -3, so c goes to the front: [c,a,b].
			if (pos <= 0) {
				children.remove(qualifier);
				children.add(0,qualifier);
			} else if (pos >= children.size()){
				children.remove(qualifier);
				children.add(qualifier);
			} else {
				// Removing first shifts later items left. For [a,b,c], moving b with offset 1
				// gives 2, and inserting into [a,c] at 2 yields [a,c,b].
				children.remove(qualifier);
				children.add(pos,qualifier);
			}
		}
		
		return Status.OK_STATUS;
	}

}
