/*
 * Turns a list of precision points into a freehand ink drawing made of exactly one stroke, under
 * the command label "Write".
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.ink.InkDrawing;
import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkStroke;
import com.velmetia.obf.commands.PointListCommandBase;
import com.velmetia.palette.DiagramContext;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

public class CreateInkCommand extends PointListCommandBase<InkStroke> {
    
    public CreateInkCommand(DiagramContext context, List<PrecisionPoint> points) {
        super("Write", context, points); //$NON-NLS-1$
    }

    /**
     * Hook for the stroke object; createInk returns whatever this builds, so an override changes
     * the drawing that is created.
     */
    protected InkStroke createInkStroke() {
        return InkFactory.eINSTANCE.createInkStroke();
    }

    /*
     * Creates an ink with a single stroke.
     */
    @Override
    protected InkDrawing createInk() {
        return createInkStroke();
    }
}
