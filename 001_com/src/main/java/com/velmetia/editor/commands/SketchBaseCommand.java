/*
 * Builds a sketch node. A subclass supplies the ink group, which gets a visible style with line
 * width 2 and receives the stroke from a SketchCommand. The group then joins the diagram and
 * becomes the result.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

public abstract class SketchBaseCommand<C extends InkGroup> extends ElementCommand<C> {
	/**
	 * Points are handed to the SketchCommand as given; nothing here copies the list.
	 */
	protected final List<PrecisionPoint> points;

	public SketchBaseCommand(String name, DiagramEditor editor, List<PrecisionPoint> points) {
		super(name, editor);
		this.points = points;
	}

	@Override
	public void doExecute() {
		final InkGroup inkNode = createInkNode();

		VisualStyle diagramStyle = DiagramsFactory.eINSTANCE.createVisualStyle();
		// The style must be in place before SketchCommand runs, since that command reads and
		// writes the group's style.
		inkNode.setStyle(diagramStyle);
		diagramStyle.setVisible(true);
		// For a group that has no location yet, SketchCommand replaces this width with 4.
		diagramStyle.setLineWidth(2.0);

		// doExecute is called directly, so the inner command's canExecute and listeners play no
		// part.
		new SketchCommand(getEditor(), inkNode, points).doExecute();

		getEditor().getResolvedDiagram().getNodes().add(inkNode);
		setResult((C) inkNode);
	}

	protected abstract C createInkNode();
}
