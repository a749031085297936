/*
 * Makes every node of the editor's resolved diagram visible. A node without a style gets a new
 * VisualStyle attached before its flag is set.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.Iterator;

public class UnhideAllCommand extends EditorCommand {

	public UnhideAllCommand(final DiagramEditor editor) {
		super(EditorMessages.UnhideAllCommand_0, editor);
	}

	@Override
	public void execute() {
		final DiagramGraph diagram = this.getEditor().getResolvedDiagram();
		VisualStyle vp = null;
		for (final Iterator iterator = diagram.getNodes().iterator(); iterator.hasNext();) {
			final DiagramNode node =  (DiagramNode) iterator.next();
			// vp is reassigned on every pass, so no style carries over between nodes.
			vp = node.getStyle();
			if (vp == null) {
				// Created through the factory and attached to the node, so the flag set below is
				// kept on the node.
				vp = DiagramsFactory.eINSTANCE.createVisualStyle();
				node.setStyle(vp);
			}
			vp.setVisible(true);
		}
	}
}
