/*
 * Appends one stroke of absolute points to an ink group, storing the points relative to an origin
 * kept in the style's arrow style. The first stroke sets that origin at its own top-left corner.
 * Later strokes that reach further left or up move the origin and shift all stored points to
 * match. The largest relative coordinates are written as a Sized into the arrow pattern.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.editor.DiagramEditor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

public class CreateSketchCommand extends AbstractElementCommand<InkPart> {

    private final InkGroup shape;
    
    private final List<PrecisionPoint> points;
    
    public CreateSketchCommand(DiagramEditor editor, InkGroup shape,
            List<PrecisionPoint> points) {

        super("Sketch", editor);
        
        this.shape = shape;
        this.points = points;
    }
    
    @Override
    public void doExecute() {
        
        InkPart segment = InkFactory.eINSTANCE.createInkSegment();
        // Smallest x and y of the new stroke; an empty points list leaves both at positive
        // infinity.
        double left = Double.POSITIVE_INFINITY;
        double top = Double.POSITIVE_INFINITY;
        
        for (PrecisionPoint element : points) {
            if (element.preciseX < left) {
                left = element.preciseX;
            }
            if (element.preciseY < top) {
                top = element.preciseY;
            }
        }
        
        // These end as the largest relative x and y over every point visited.
        double width = Double.NEGATIVE_INFINITY;
        double height = Double.NEGATIVE_INFINITY;
        Located location = shape.getStyle().getArrowStyle();
        
        // On the first stroke the origin is the stroke's own top-left corner, and the line width
        // of 4 replaces any width set before.
        if (location == null) {
            location = UtilFactory.eINSTANCE.createLocated();
            location.setX(left);
            location.setY(top);
            shape.getStyle().setArrowStyle(location);
            shape.getStyle().setLineWidth(4d);
            
        } else {
            // Each delta is negative only when the new stroke starts left of or above the origin.
            // For example, an origin x of 10 and a left of 4 give dx -6, so a stored x of 0
            // becomes 6 and the origin moves to 4.
            double dx = Math.min(0, left - location.getX());
            double dy = Math.min(0, top - location.getY());
            
            // shift the existing points when the new stroke extends beyond the current origin,
            // and visit them in any case so the size covers the whole stroke
            if (dx < 0 || dy < 0 || !shape.getParts().isEmpty()) {
                Iterator<InkPart> segmentIterator = shape.getParts().iterator();
                while (segmentIterator.hasNext()) {
                    InkPart element = (InkPart) segmentIterator.next();
                    Iterator<Located> iterator = element.getPoints().iterator();
                    while (iterator.hasNext()) {
                        Located child = (Located) iterator.next();
                        child.setX(child.getX() - dx);
                        child.setY(child.getY() - dy);
                        width = Math.max(width, child.getX());
                        height = Math.max(height, child.getY());
                    }
                }
                // The origin moves by the same delta the points were shifted against, so every
                // existing point keeps its absolute position.
                location.setX(location.getX() + dx);
                location.setY(location.getY() + dy);
            }
        }
        
        // New points are made relative to the origin, which may just have moved; with an origin of
        // 4, an absolute x of 4 is stored as 0.
        for (PrecisionPoint element : points) {
            Located child = UtilFactory.eINSTANCE.createLocated();
            child.setX(element.preciseX - location.getX());
            child.setY(element.preciseY - location.getY());
            width = Math.max(width, child.getX());
            height = Math.max(height, child.getY());
            segment.getPoints().add(child);
        }
        
        Sized size = UtilFactory.eINSTANCE.createSized();
        size.setWidth(width);
        size.setHeight(height);
        shape.getStyle().setArrowPattern(size);
        
        shape.getParts().add(segment);
    }
}
