package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Base class for move operations. It offers common behavior shared among
 * move operations.
 * @see MoveElementToNewPackageCommand for an example of usage.
 */
public abstract class MoveElementsCommand extends UmlCommand<MoveElementsCommand.Parameters> {
	
	/**
	 * Parameters for the move operation.
	 * @see MoveElementsToPackageCommand
	 */
	public static class Parameters extends UmlCommand.UmlCommandArguments {
		
		/** elements to move. */
		public final List<EObject> elements;
		
		/** Target */
		public final Element target;

		/**
		 * Initialization constructor.
		 * @param elements the elements to move to the target.
		 * @param target target element.
		 */
		public Parameters(List<? extends EObject> elements, Element target) {
			// The list is wrapped read-only, so commands cannot alter it. The wrapper is a view,
			// so later changes to the caller's list still show through.
			this.elements = Collections.unmodifiableList(elements);
			this.target = target;
		}
		
		/**
		 * Initialization constructor.
		 * @param elem the element to move to the target.
		 * @param target target element.
		 */
		public Parameters(EObject elem, Element target) {
			// Shortcut for moving one element, wrapped in a one-item list.
			this(Collections.singletonList(elem), target);
		}

	}
	
	/**
	 * Subclasses give the label and perform the move in doExecute.
	 */
	public MoveElementsCommand(String label, Parameters parameters) {
		super(label, parameters);
	}
	

}
