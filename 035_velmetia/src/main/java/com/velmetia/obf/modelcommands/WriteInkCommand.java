package com.velmetia.obf.modelcommands;

import com.velmetia.editor.commands.SketchBaseCommand;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkNote;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Ink command whose element is a new written note (InkNote); the point list goes to the base command.
 */
public class WriteInkCommand extends SketchBaseCommand<InkNote>
{
	public WriteInkCommand(final ClassDiagramEditor editor, final List<PrecisionPoint> pointList)
	{
		super("Write", editor, pointList);
	}

	protected InkNote createInk() {
		return InkFactory.eINSTANCE.createInkNote();
	}

	protected InkNote createInkNode() {
		// Each call returns a new note, never a shared one.
		return createInk();
	}
}
