package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.ink.InkStroke;
import com.velmetia.diagrams.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Creates a new ink stroke with a fresh visible style, fills its first segment from the points,
 * and then adds it to the editor's diagram.
 */
public abstract class AbstractSketchCommand<C extends InkStroke> extends AbstractElementCommand<C> {
    
    protected final List<PrecisionPoint> points;
    
    public AbstractSketchCommand(String label, DiagramEditor editor, List<PrecisionPoint> points) {
        
        super(label, editor);
        
        this.points = points;
    }
    
    @Override
    public void doExecute() {
       
        InkStroke pencil = createSketch();
        DiagramStyle style = DiagramsFactory.eINSTANCE.createDiagramStyle();
        pencil.setStyle(style);
        style.setVisible(true);
        // If the new style has no location yet, CreateSketchCommand replaces this width with 4.
        style.setStrokeWidth(2d);

        // Calls doExecute directly, so that command's canExecute and listeners are bypassed.
        new CreateSketchCommand(getEditor(), pencil, points).doExecute();
        
        getEditor().getResolvedDiagram().getElements().add(pencil);
        
        setResult((C) pencil);
    }

    protected abstract C createSketch();
}
