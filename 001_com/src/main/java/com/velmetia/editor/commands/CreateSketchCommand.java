/*
 * Supplies the ink node for the shared sketch flow. The node is an InkStyle, which the base class
 * then styles, fills with the first stroke and adds to the diagram.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkStyle;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Creates an InkStyle group holding the initial stroke.
 */
public class CreateSketchCommand extends SketchBaseCommand {

	public CreateSketchCommand(DiagramEditor editor, List<PrecisionPoint> points) {
		// The base class keeps the point list and passes it to a SketchCommand on execution.
		super("Sketch", editor, points);
	}

	protected InkStyle createSketch() {
		// Returns a new InkStyle on each call.
		return InkFactory.eINSTANCE.createInkStyle();
	}

	@Override
	protected InkGroup createInkNode() {
		return createSketch();
	}

}
