package com.velmetia.diagrams.commands;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;

/**
 * For each selected connection part, queues a SetVisualVisibilityCommand with hidden false for
 * every DiagramObject directly contained in its connection model. All of them run as one compound
 * command.
 */
public class HideSelectedHandler extends AbstractHandler {

	public HideSelectedHandler() {
	}

	@Override
	public Object execute(ExecutionEvent event) {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		// For any other editor nothing runs.
		if (editor instanceof DiagramEditor) {
			CompoundCommand compound = new CompoundCommand();
			EObject childModel = null;
			DiagramEditor diagramEditor = (DiagramEditor) editor;

			ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
			if (currentSelection instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection) currentSelection;

				for (Iterator<?> it = ss.iterator(); it.hasNext();) {
					Object selection = it.next();
					// Selected items that are not connection parts are skipped.
					if (selection instanceof AbstractDiagramConnectionEditPart) {
						AbstractDiagramConnectionEditPart part =
								(AbstractDiagramConnectionEditPart) selection;

						// eContents yields direct contents only; deeper descendants get no
						// command.
						EList<EObject> contents = part.getConnectionModel().eContents();
						for (Iterator<EObject> iter2 = contents.iterator(); iter2.hasNext();) {
							childModel = iter2.next();
							if (childModel instanceof DiagramObject) {
								compound.add(new SetVisualVisibilityCommand(diagramEditor,
										(DiagramObject) childModel, false));
							}
						}
					}
				}
				// The whole selection becomes a single command stack entry. With no stack, or no
				// DiagramObject found, nothing is executed.
				CommandStack stack = (CommandStack) diagramEditor.getAdapter(CommandStack.class);

				if (stack != null && !compound.isEmpty()) {
					stack.execute(compound);
				}
			}
		}

		// The handler always returns null.
		return null;
	}

}
