package com.velmetia.obf.actions;

import com.velmetia.obf.elements.ElementHolder;
import com.velmetia.obf.execution.OperationRunner;
import com.velmetia.obf.execution.OperationRunner.OperationException;
import com.velmetia.obf.messages.MessageNotifier;
import com.velmetia.obf.nodes.ElementWrapper;
import com.velmetia.obf.nodes.ElementWrapperSecondary;
import com.velmetia.persistency.operations.CreateConstraintOperation;
import com.velmetia.persistency.operations.CreateConstraintOperation.ConstraintRequest;
import com.velmetia.persistency.operations.CreateConstraintOperation.ConstraintType;
import com.velmetia.obf.selection.SelectionActionDelegate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;

/**
 * Builds a unique-key constraint request from the UML properties in the current structured
 * selection.
 */
public class CreateUniqueKeyAction extends SelectionActionDelegate {

	@SuppressWarnings("unchecked")
	@Override
	public void run(final IAction action) {

		ISelection selection = getSelection();
		if (selection.isEmpty()) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structured = (IStructuredSelection) selection;
			List<Property> attributes = new ArrayList<Property>();

			for (Object object : structured) {
				// Only the two wrapper kinds are read, and both are cast to ElementHolder; other
				// selected objects and non-Property elements are ignored.
				if (!(object instanceof ElementWrapper) && !(object instanceof ElementWrapperSecondary)) {
					continue;
				}
				Element element = ((ElementHolder) object).getElement();
				if (element instanceof Property) {
					attributes.add((Property) element);
				}
			}

			// The request is built even when no Property was selected.
			ConstraintRequest request = new CreateConstraintOperation.ConstraintRequest(ConstraintType.UNIQUE_KEY, attributes);

			try {
				OperationRunner.getInstance().execute(request, null);
			} catch (OperationException e1) {
				// Only failures without an underlying cause are reported to the user; others end
				// here with no message.
				if (e1.getCause() == null) {
					MessageNotifier.getInstance().showMessage(e1.getStatus().getMessage(), "Create unique key", new Object[0]);
				}
			}

		}
	}

}
