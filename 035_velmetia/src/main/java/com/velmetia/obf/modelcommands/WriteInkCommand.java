package com.velmetia.obf.modelcommands;

import com.velmetia.obf.commands.AbstractInkCommand;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.diagrams.ink.InkElement;
import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkStroke;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Ink command whose element is a new InkStroke; the point list goes to the base command.
 */
public class WriteInkCommand extends AbstractInkCommand<InkStroke>
{
	public WriteInkCommand(final ClassDiagramEditor editor, final List<PrecisionPoint> pointList)
	{
		super("Write", editor, pointList);
	}

	protected InkStroke createInk() {
		return InkFactory.eINSTANCE.createInkStroke();
	}

	protected InkElement createInkElement() {
		// Each call returns a new stroke, never a shared one.
		return createInk();
	}
}
