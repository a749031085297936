package com.velmetia.obf.creation;

import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkStroke;
import com.velmetia.diagrams.ink.ShapeInkStroke;
import com.velmetia.diagrams.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Raw-typed subclass whose sketch is always a ShapeInkStroke.
 */
public class CreateSketchShapeCommand extends AbstractSketchCommand {
 
    public CreateSketchShapeCommand(DiagramEditor editor, List<PrecisionPoint> points) {
        
        super("Sketch", editor, points);
    }

    /**
     * Keeps the ShapeInkStroke return type; createSketch delegates here.
     */
    protected ShapeInkStroke createInk() {
        
        return InkFactory.eINSTANCE.createShapeInkStroke();
    }

    @Override
    protected InkStroke createSketch() {
        
        return createInk();
    }
}
