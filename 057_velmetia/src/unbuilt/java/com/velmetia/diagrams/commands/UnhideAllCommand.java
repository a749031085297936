/*
 * Makes every direct child of the editor's resolved diagram visible, creating a style for any
 * child that lacks one so the flag has somewhere to be stored. Nested elements below those
 * children are not visited.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.command.EditorCommand;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.EList;

public class UnhideAllCommand extends EditorCommand {

	public UnhideAllCommand(DiagramEditor editor) {
		super(EditorMessages.UnhideAllCommand_0, editor);
	}

	@Override
	public void execute() {
		DiagramGraph resolved = getEditor().getResolvedDiagram();
		Map<TextElement, Collection<DiagramElement>> index = null;

		EList<DiagramElement> viewers = resolved.getChildren();
		for (Iterator<DiagramElement> iter = viewers.iterator(); iter.hasNext();) {
			DiagramElement element = (DiagramElement) iter.next();
			VisualStyle style = element.getStyle();
			// A new style is attached to the element before it is set visible; children that
			// already show stay unchanged apart from the flag being set again.
			if (style == null) {
				style = DiagramsFactory.eINSTANCE.createStyle();
				element.setStyle(style);
			}
			style.setVisible(true);
		}
	}

}
