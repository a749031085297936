/*
 * Collects the UML properties behind the current selection and submits one unique-key constraint
 * request for them through the shared operation executor. Selected objects are adapted to model
 * elements, so both explorer nodes and diagram parts are accepted.
 */
package com.velmetia.obf.actions;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.persistency.operations.CreateConstraintOperation;
import com.velmetia.persistency.operations.CreateConstraintOperation.ConstraintRequest;
import com.velmetia.persistency.operations.CreateConstraintOperation.ConstraintType;
import com.velmetia.umllab.ui.actions.AbstractActionDelegate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;

public class CreateUniqueKeyAction extends AbstractActionDelegate {

	@SuppressWarnings("unchecked")
	@Override
	public void run(final IAction action) {

		ISelection selection = getSelection();
		// An empty selection submits nothing. A selection that is not structured also falls
		// through without any request.
		if (selection.isEmpty()) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structured = (IStructuredSelection) selection;
			List<Property> attributes = new ArrayList<Property>();

			for (Object object : structured) {
				// The model element of each selected object (the explorer's nodes are the elements,
				// a diagram's edit parts adapt to theirs); other objects and non-Property elements
				// are ignored.
				Element element = Adapters.adapt(object, Element.class);
				if (element instanceof Property) {
					attributes.add((Property) element);
				}
			}

			// The list may be empty when no selected object adapts to a Property, and the request
			// is still built and submitted.
			ConstraintRequest request = new CreateConstraintOperation.ConstraintRequest(ConstraintType.UNIQUE_KEY, attributes);

			try {
				OperationExecutor.getInstance().executeOperation(request, null);
			} catch (OperationException e1) {
				// Only failures without an underlying cause are logged, using the status message.
				// Other failures are not reported here.
				if (e1.getCause() == null) {
					UmlLabLogger.getInstance().logError(e1.getStatus().getMessage(), "Create unique key", new Object[0]);
				}
			}

		}
	}

}
