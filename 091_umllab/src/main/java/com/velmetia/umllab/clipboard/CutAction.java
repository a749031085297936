/*
 * Implements cut as two nested operations run through the shared OperationExecutor. The first
 * copies the given elements to the clipboard and the second deletes those same elements. CutData
 * holds a read-only snapshot of the elements in a public field, and both steps read that field.
 */
package com.velmetia.umllab.clipboard;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.delete.DeleteCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class CutAction extends UmlCommand<CutAction.CutData> {

	public static class CutFactory extends UmlCommandFactory<CutAction, CutData> {

		@Override
		public CutAction create(CutData data) {
			return new CutAction(data);
		}
	}

	protected CutAction(CutData data) {
		super("Cut model element(s)", data);
	}

	public static class CutData extends UmlCommandArguments {

		public final Collection<EObject> elements;

		@SuppressWarnings("unchecked" )
		public CutData(Collection<? extends EObject> elements) {
			// Copying into a new list before wrapping it keeps the element set fixed even if the
			// caller later changes its collection, so the copy and the delete act on the same
			// elements.
			this.elements = Collections.unmodifiableCollection((Collection<EObject>) new ArrayList<EObject>(elements));
		}
	}

	/**
	 * The copy must run before the delete, so the clipboard content is built while the elements
	 * are still in the model.
	 */
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {

		// Do a copy to the clipboard first.
		OperationExecutor.getInstance().executeOperation(
				new CopyAction.CopyData(this.getData().elements), null);

		// Then delete.
		OperationExecutor.getInstance().executeOperation(new DeleteCommand.Parameters(this.getData().elements), null);

		return Status.OK_STATUS;
	}
}
