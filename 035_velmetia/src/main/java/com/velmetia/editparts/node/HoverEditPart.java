package com.velmetia.editparts.node;

import com.velmetia.obf.diagram.DiagramImages;
import com.velmetia.obf.figures.HoverAwareModel;
import com.velmetia.obf.handles.BaseHandle;
import com.velmetia.diagram.ui.ImageProvider;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.GraphicalEditPart;

/**
 * @param <T> the model class
 */
public abstract class HoverEditPart<T extends HoverAwareModel>
    extends BaseHandle<T> {

    /**
     * One tool factory instance is shared by every hover edit part and handed to the base class on
     * construction.
     */
    private static final ImageProvider defaultPolicy = new DiagramImages();

    /**
     * @param parent the parent
     * @param name the image name
     */
    public HoverEditPart(GraphicalEditPart parent, String name) {
        super(parent, name, defaultPolicy);

        // Hover notifications come from draw2d mouse-motion events, so the hooks below run only
        // while this listener is registered.
        addMouseMotionListener(new MouseMotionListener.Stub() {
            @Override
            public void mouseEntered(MouseEvent me) {
                // Overridable hook; the default casts the node figure, so that figure must
                // implement HoverAwareModel.
                onHoverEnter();
            }

            @Override
            public void mouseExited(MouseEvent me) {
                onHoverExit();
            }
        });
    }

    /**
     * Hover was exited from this edit part's figure
     */
    protected void onHoverExit() {
        ((HoverAwareModel) getFigure()).hoverExited();
    }

    /**
     * Hover was entered on this edit part's figure
     */
    protected void onHoverEnter() {
        ((HoverAwareModel) getFigure()).hoverEntered();
    }
}
