/*
 * Asks a subclass for a new ink group and gives it a visible style with line width 2. It then
 * fills the group with the captured points through CreateSketchCommand and adds it to the editor's
 * diagram nodes as the result.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

public abstract class AbstractSketchCommand<C extends InkGroup> extends AbstractElementCommand<C> {
    
    protected final List<PrecisionPoint> points;
    
    public AbstractSketchCommand(String label, DiagramEditor editor, List<PrecisionPoint> points) {
        
        super(label, editor);
        
        this.points = points;
    }
    
    @Override
    public void doExecute() {
       
        InkGroup pencil = createSketch();
        VisualStyle style = DiagramsFactory.eINSTANCE.createVisualStyle();
        pencil.setStyle(style);
        style.setVisible(true);
        style.setLineWidth(2d);

        // Calls doExecute directly, so the nested command skips canExecute and listener
        // notifications. The style must already be set, because that command reads it and, if
        // there is no arrow style yet, raises the line width to 4.
        new CreateSketchCommand(getEditor(), pencil, points).doExecute();
        
        getEditor().getResolvedDiagram().getNodes().add(pencil);
        
        setResult((C) pencil);
    }

    protected abstract C createSketch();
}
