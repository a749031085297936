package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editpolicies.LicenseOverlayEditPolicy;
import com.velmetia.diagrams.editpolicies.WatermarkEditPolicy;
import com.velmetia.diagram.locators.ConstraintDelegatingLayout;
import com.velmetia.diagram.ui.NotifyingAdapter;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutAnimator;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;
import org.eclipse.gef.tools.MarqueeDragTracker;
import org.eclipse.swt.graphics.Color;

/**
 * The EditPart for a Diagram.
 */
public abstract class AbstractDiagramEditPart extends AbstractGraphicalEditPart {

    /**
     * Adapter listening to changes of the DiagramGraph model.
     */
    private NotifyingAdapter modelAdapter;


    /**
     * The contentPane is where other figures are placed as children of this AbstractDiagramEditPart.
     */
    private IFigure contentPane;

    /**
     * Class which draws a background with optional gradient.
     */
    private final class DiagramBackgroundFigure extends FreeformLayer {

        private Color startColor;
        private Color endColor;

        public void setStartColor(Color startColor) {
            this.startColor = startColor;
        }

        public void setEndColor(Color endColor) {
            this.endColor = endColor;
        }
        
        protected void paintFigure(Graphics graphics) {
            if (isOpaque()) {
                // With neither color set, the figure falls back to a plain fill with the current
                // background color.
                if (startColor == null && endColor == null) {
                    graphics.fillRectangle(getBounds()); 
                } else {
                    // Saving and restoring the graphics state keeps the gradient colors from
                    // leaking into the painting of the border and children.
                    graphics.pushState();
                    // A null color leaves the current foreground or background color of the
                    // graphics in place, so one missing color still gives a gradient.
                    if (startColor != null) {
                        graphics.setForegroundColor(startColor);
                    }
                    if (endColor != null) {
                        graphics.setBackgroundColor(endColor);
                    }
                    // The gradient covers the content pane's bounds grown by one pixel on each
                    // side, not this figure's bounds. For example, 200x100 at (0,0) becomes
                    // 202x102 at (-1,-1). The true argument makes the gradient run top to bottom.
                    graphics.fillGradient(AbstractDiagramEditPart.this.getContentPane().getBounds().getCopy().expand(1,1), true);                
                    graphics.popState();
                }
            }
            // A border that is an AbstractBackground paints behind the children, after the fill.
            if (getBorder() instanceof AbstractBackground) {
                ((AbstractBackground) getBorder()).paintBackground(this, graphics, NO_INSETS);
            }
        }
    }
    
    /**
     * Overriden to provide a simple {@link MarqueeDragTracker}.
     */
    public DragTracker getDragTracker(Request request) {
        // Dragging on the empty diagram starts a marquee selection.
        return new MarqueeDragTracker();
    }
    
    
    /**
     * @see AbstractGraphicalEditPart#getContentPane()
     */
    public IFigure getContentPane() {
        // The content pane is created once and added to the primary layer on first use. Later
        // calls return the same figure.
        if (contentPane == null) {
            // Use a Layer as content pane which does not paint the entire bounds.
            contentPane = new FreeformLayer();
            // The pane is not opaque so the gradient of the background figure shows through it.
            contentPane.setOpaque(false);
            contentPane.setLayoutManager(new ConstraintDelegatingLayout());
            contentPane.addLayoutListener(LayoutAnimator.getDefault());
            contentPane.setBorder(new MarginBorder(5));
            // Make sure it is added to the primary layer.
            getLayer(LayerConstants.PRIMARY_LAYER).add(contentPane);
        }
        return contentPane;
    }
    
    
    /*
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#reorderChild(org.eclipse.gef.EditPart,
     *      int)
     */
    public void reorderChild(EditPart child, int index) {
        super.reorderChild(child, index);

    }

    /**
     * The primary figure is a {@link DiagramBackgroundFigure}.
     * 
      * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    protected IFigure createFigure() {
        DiagramBackgroundFigure figure = new DiagramBackgroundFigure();
        // The figure must be opaque or paintFigure draws neither a fill nor a gradient.
        figure.setOpaque(true);
        figure.setLayoutManager(new ConstraintDelegatingLayout());
        figure.addLayoutListener(LayoutAnimator.getDefault());
        figure.setBorder(new MarginBorder(5));
        figure.setStartColor(colorFromPreference("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"));
        figure.setEndColor(colorFromPreference("com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"));
        return figure;
    }
    
    
    /**
     * If the snap to geometry property of the
     * {@link org.eclipse.gef.GraphicalViewer} is <code>true</code>, this method
     * provides a {@link SnapToGeometry} object for the
     * {@link #getAdapter(Class)} call, otherwise it behaves normally.
     * 
     * @see org.eclipse.gef.GraphicalEditPart#getAdapter(Class)
     */
    public Object getAdapter(Class key) {
        if (key == SnapToHelper.class) {
            // An absent property means snapping is off. A present value must be a Boolean or the
            // cast fails.
            Object enabled = getViewer().getProperty("SnapToGeometry.isEnabled");
            if (enabled != null && ((Boolean) enabled).booleanValue())
                return new SnapToGeometry(this);
        }
        return super.getAdapter(key);
    }
    
    /**
     * Always gives back a DiagramGraph
     * 
     * @return the DiagramGraph we represent
     */
    public DiagramGraph getDiagramModel() {
        // This throws ClassCastException if the model is not a DiagramGraph.
        return (DiagramGraph) getModel();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#refreshVisuals()
     */
    protected void refreshVisuals() {
        VisualStyle diagramStyle = getDiagramModel().getStyle(); 
        DiagramBackgroundFigure backgroundFigure = (DiagramBackgroundFigure) getFigure();
        if (diagramStyle != null) {
            com.velmetia.diagrams.util.Color startColor = diagramStyle.getFillColor(); 
            // Each color falls back to its preference on its own, so a style with only a start
            // color still gets the default end color.
            backgroundFigure.setStartColor(startColor != null ? DiagramUtils.toSwtColor(startColor) : colorFromPreference("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"));
            com.velmetia.diagrams.util.Color endColor = diagramStyle.getGradientToColor(); 
            backgroundFigure.setEndColor(endColor != null ? DiagramUtils.toSwtColor(endColor) : colorFromPreference("com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"));
        } else {
            backgroundFigure.setStartColor(colorFromPreference("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"));
            backgroundFigure.setEndColor(colorFromPreference("com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"));
        }
    }

    public void activate() {
        // The listeners are attached only after the part is active and detached before it
        // deactivates, so no notification reaches an inactive part.
        super.activate();
        attachModel();
    }

    public void deactivate() {
        detachModel();
        super.deactivate();
    }

    protected void createEditPolicies() {
        // Prevent deletion of the diagram root.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());

        // Do not allow a selection handle for the root element
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);

        // Shows feedback when elements snap to the geometry of other elements
        installEditPolicy("SnapToGeometry", new SnapFeedbackPolicy());

		// Let the license manager decorate the viewer
		installEditPolicy("LICENSE_OVERLAY_EDITPOLICY", new LicenseOverlayEditPolicy());
		
		 // Let this part decorate the viewer with a watermark
        installEditPolicy("WATERMARK_EDITPOLICY", new WatermarkEditPolicy());
		
        
    }
	
    /**
     * Attaches Listeners to the DiagramGraph domain
     */
    protected void attachModel() {
        getModelAdapter().attachTo(getDiagramModel());
    }

    /**
     * Detaches Listeners on the domain.
     */
    protected void detachModel() {
        getModelAdapter().detachAll();
        // The adapter is dropped so the next activation builds a fresh one instead of reusing a
        // detached instance.
        setModelAdapter(null);
    }


    /**
     * Find all children in the DiagramGraph model to display.
     */
    protected List getModelChildren() {
        // Nodes come before comments, and this order sets the order of the child edit parts.
        // Hidden elements get no edit part.
        List all = new ArrayList();
        Iterator it = getDiagramModel().getNodes().iterator();
    	while (it.hasNext()) {
            DiagramNode child = (DiagramNode) it.next();
            if (DiagramUtils.isShown(child)) {
                all.add(child);
            }
        }
        it = getDiagramModel().getAttributes().iterator();
        while (it.hasNext()) {
            TextElement child = (TextElement) it.next();
            if (DiagramUtils.isShown(child)) {
                all.add(child);
            }
        }
        return all;
    }

    /**
     * @return Returns the modelAdapter.
     */
    protected NotifyingAdapter getModelAdapter() {
        if (modelAdapter == null) {
            modelAdapter = new NotifyingAdapter() {
                public void onNotification(Notification notification) {
                    switch (notification.getEventType()) {
                    // An attribute SET also refreshes the visuals. The break leaves only the
                    // switch, so every notification then triggers the full refresh below.
                    case Notification.SET:
                        if (notification.getFeature() instanceof EAttribute) {
                            if (DiagramUtils.hasRootViewer(AbstractDiagramEditPart.this)) {
                                refreshVisuals();
                            }
                        }
                        break;
                    }
                    if (DiagramUtils.hasRootViewer(AbstractDiagramEditPart.this)) {
                        AbstractDiagramEditPart.this.refresh();
                    }
                }

                public void refresh() {
                    // Re-attaching goes through attachModel so the adapter listens to the current
                    // diagram model.
                    attachModel();
                }
            };
        }
        return modelAdapter;
    }

    /**
     * @param modelAdapter the modelAdapter to set
     */
    protected void setModelAdapter(NotifyingAdapter modelAdapter) {
        this.modelAdapter = modelAdapter;
    }

    /**
     * Returns the color named by the given preference of the plugin's
     * preference store, looked up in the plugin's color registry.
     * 
     * @return Color for the diagram background preference
     */
    private Color colorFromPreference(String preferenceKey) {
        // The preference holds an "R,G,B" color, as the colors page and the initializer write it.
        // Any other value gives null, and a null color falls back as described in paintFigure.
        String schemeName = DiagramsEditorPlugin.getDefault()
                .getPreferenceStore().getString(preferenceKey);
        return DiagramsEditorPlugin.getDefault().getColorRegistry().parseColor(
                schemeName);
    }

}
