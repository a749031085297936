/*
 * Base edit part for nodes whose body figure reacts to the mouse hovering over it. It registers a
 * mouse motion listener that forwards enter and exit events to the hover methods, which pass them
 * on to the body figure. Every instance shares one DefaultTool as its tool context.
 */
package com.velmetia.classdiagram.editpart;

import com.velmetia.obf.basefigure.HoverListener;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.tool.DefaultTool;
import com.velmetia.obf.tools.ToolContext;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.GraphicalEditPart;

public abstract class HoverableNodeEditPart<T extends HoverListener> extends AbstractNodeEditPart<T>{

    /**
     * One static instance is shared by every hoverable part.
     */
    private static final ToolContext DEFAULT_TOOL = new DefaultTool();

    public HoverableNodeEditPart(GraphicalEditPart owner, String contextId) {
        super(owner, contextId, DEFAULT_TOOL);
        addMouseMotionListener(new MouseMotionListener.Stub() {

            @Override
            public void mouseEntered(MouseEvent mouseEvent) {
                HoverableNodeEditPart.this.handleHoverEnter();
            }

            @Override
            public void mouseExited(MouseEvent mouseEvent) {
                HoverableNodeEditPart.this.handleHoverExit();
            }
        });
    }

    /**
     * Subclasses may override either hover method; the body figure must already exist when the
     * first mouse event arrives.
     */
    protected void handleHoverExit(){
        getBodyFigure().handleHoverExit();
    }

    protected void handleHoverEnter(){
        getBodyFigure().handleHoverEnter();
    }
}
