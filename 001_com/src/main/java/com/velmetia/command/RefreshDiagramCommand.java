/*
 * Refreshes the diagram's edit parts in the editor's graphical viewer. It can first call the
 * context's process, then refreshes the diagram part and each edge part together with their
 * children, and finally flushes the viewer. As a ResultListener it repeats this whenever an
 * operation completes.
 */
package com.velmetia.command;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

public class RefreshDiagramCommand extends EditorCommand implements ResultListener {

	private boolean refreshEdges;

	public RefreshDiagramCommand(DiagramEditor editor, boolean refreshEdges) {
		super(EditorMessages.RefreshDiagramCommand_0, editor);
		this.refreshEdges = refreshEdges;
	}
	
	public RefreshDiagramCommand(DiagramEditor editor) {
		super(EditorMessages.RefreshDiagramCommand_0, editor);
		this.refreshEdges = true;
	}

	@Override
	public void execute() {
		DiagramEditor editor = getEditor();
		
		GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
		
		if (viewer == null)
		{
			// Without a graphical viewer adapter nothing is done, and the context is not processed
			// either.
			return;
		}

		Map registry = viewer.getEditPartRegistry();

		if (refreshEdges)
		{
			getContext().process();
		}

		AbstractGraphicalEditPart editPart = (AbstractGraphicalEditPart) registry
				.get(editor.getResolvedDiagram());
		if (editPart != null) {	
			refreshPart(editPart);
		}

		// Edges are looked up one by one in the registry, and edges with no registered part are
		// skipped.
		for (Iterator it = editor.getResolvedDiagram().getEdges().iterator(); it
				.hasNext();) {
			EdgeElement e = (EdgeElement) it.next();
			AbstractGraphicalEditPart child = (AbstractGraphicalEditPart) registry
					.get(e);
			if (child != null) {
				refreshPart(child);
			}
		}
		viewer.flush();
	}

	private void refreshPart(EditPart editPart) {
		// Depth first: every child is refreshed before its parent.
		for (EditPart child : (List<EditPart>) editPart.getChildren()) {
			refreshPart(child);
		}
		editPart.refresh();
	}

	
	@Override
	public void onCompleted(ExecutionResult<?> result) {
		// Runs at once on the calling thread rather than being queued through the context.
		execute();
	}

	
	@Override
	public void onPending(ExecutionResult<?> request) {
	}
}
