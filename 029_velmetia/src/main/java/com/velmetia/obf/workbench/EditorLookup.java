package com.velmetia.obf.workbench;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.editor.DiagramEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Finds the edit parts that show diagram nodes in their open editors.
 */
public class EditorLookup {

	/**
	 * The edit parts of the given nodes, in their order; a node without an open editor or
	 * without an edit part is left out.
	 */
	public static List<GraphicalEditPart> getEditParts(Collection<? extends DiagramNode> nodes) {
		List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>();
		for (DiagramNode node : nodes) {
			DiagramEditor editor = DiagramUtils.getEditorForDiagram(node.getDiagram());
			Object part = editor == null ? null : editor.getGraphicalViewer().getEditPartRegistry().get(node);
			if (part instanceof GraphicalEditPart) {
				parts.add((GraphicalEditPart) part);
			}
		}
		return parts;
	}
}
