package com.velmetia.obf.creation;

import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkStyle;
import com.velmetia.diagrams.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Raw-typed subclass whose sketch is always a InkStyle.
 */
public class CreateSketchShapeCommand extends AbstractSketchCommand {
 
    public CreateSketchShapeCommand(DiagramEditor editor, List<PrecisionPoint> points) {
        
        super("Sketch", editor, points);
    }

    /**
     * Keeps the InkStyle return type; createSketch delegates here.
     */
    protected InkStyle createInk() {
        
        return InkFactory.eINSTANCE.createShapeInkStroke();
    }

    @Override
    protected InkGroup createSketch() {
        
        return createInk();
    }
}
