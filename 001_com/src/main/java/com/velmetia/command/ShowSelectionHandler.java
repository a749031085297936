/*
 * Handles a UI command that makes visible the diagram objects held in selected connections. For
 * each BaseConnectionEditPart in a structured selection, it walks the direct contents of the
 * connection model. For each DiagramObject found there, it adds a SetVisibilityCommand with hidden
 * false to one CompoundCommand. The compound runs on the editor's command stack as a single step.
 * Other selected items, other editors and non-structured selections are ignored.
 */
package com.velmetia.command;

import java.util.Iterator;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowSelectionHandler extends AbstractHandler {
	
	/**
	 * Adds commands to unhide the diagram elements contained in the selected connections
	 */
	@Override
	public Object execute(final ExecutionEvent event) {
		final IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof DiagramEditor) {
			final CompoundCommand compound = new CompoundCommand();
			Command command = null;
			final DiagramEditor diagramEditor = (DiagramEditor) editor;
			final ISelection selection = HandlerUtil.getCurrentSelection(event);
			if (selection instanceof IStructuredSelection) {
				for (final Iterator iter = ((IStructuredSelection) selection).iterator(); iter.hasNext();) {
					final Object object = iter.next();
					if (object instanceof BaseConnectionEditPart) {
						final BaseConnectionEditPart rep = ((BaseConnectionEditPart) object);
						final EObject connection = rep.getConnectionModel();
						// eContents gives only direct children, so objects nested deeper inside
						// them are not shown.
						for (final Iterator iterator = connection.eContents().iterator(); iterator.hasNext();) {
							final EObject eObject = (EObject) iterator.next();
							if (eObject instanceof DiagramObject) {
								compound.add(new SetVisibilityCommand(diagramEditor, (DiagramObject) eObject, false));
							}
						}
					}
				}
				// The stack comes from the editor's adapter, and nothing runs when there is no
				// stack or the compound is empty, so no empty step is pushed.
				final CommandStack stack = (CommandStack) diagramEditor.getAdapter(CommandStack.class);
				if (stack != null && !compound.isEmpty()) {
					stack.execute(compound);
				}
				
			}
		}
		
		// This handler returns no result.
		return null;
	}

}
