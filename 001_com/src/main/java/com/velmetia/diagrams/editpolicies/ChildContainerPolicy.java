/*
 * A layout policy that gives each child its own new MoveFeedbackEditPolicy, so children show move
 * feedback.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;

public class ChildContainerPolicy extends DiagramLayoutEditPolicy {

	/**
	 * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#createChildEditPolicy(org.eclipse.gef.EditPart)
	 */
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new MoveFeedbackEditPolicy();
	}
}
