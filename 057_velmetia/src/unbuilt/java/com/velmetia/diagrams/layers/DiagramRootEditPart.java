package com.velmetia.diagrams.layers;

import com.velmetia.comments.AbstractDiagramEditPart;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

public class DiagramRootEditPart extends ScalableFreeformRootEditPart 
{
    /**
     * 
     * Layer names
     */
    public static final String 	INFO_LAYER = "Info Layer"; //$NON-NLS-1$
    public static final String  SHADOW_LAYER = "Shadow Layer";
    public static final String DIAGRAM_BACKGROUND_LAYER = "Diagram Background Layer"; 
    public static final String LICENSE_LAYER = "License Layer"; //$NON-NLS-1$
    public static final String WATERMARK_LAYER = "Watermark and Copyright Layer"; //$NON-NLS-1$
    
    /**
     * The DiagramRootEditPart ignores the request to add the children directly and instead
     * adds the diagram Figure of the child directly to the diagram background layer 
     * 
     * @param child the child whose figure gets directly added to the layer
     * @param index index ignored because diagram background always be the last element of the layer
     */
   protected void addChildVisual(EditPart child, int index) 
   {
	   // A diagram's figure goes into the background layer rather than the primary layer, so the
	   // index is ignored here.
	   if (child instanceof AbstractDiagramEditPart) 
	   {
		   AbstractDiagramEditPart diagramEditPart = (AbstractDiagramEditPart) child;
		   IFigure figure = diagramEditPart.getFigure();
		   getLayer(DIAGRAM_BACKGROUND_LAYER).add(figure);
	   } 
	   else 
	   {
		   super.addChildVisual(child, index);
	   }
   }
   
   protected void removeChildVisual(EditPart child) 
   {
	   if (child instanceof AbstractDiagramEditPart) 
	   {
		   AbstractDiagramEditPart diagramEditPart = (AbstractDiagramEditPart)child;
		   IFigure backgroundLayer = getLayer(DIAGRAM_BACKGROUND_LAYER);
		   IFigure diagramFigure = diagramEditPart.getFigure();
		   // Only removed while still present in the background layer, so a repeated removal does
		   // nothing.
		   if(backgroundLayer.getChildren().contains(diagramFigure)) {
			   backgroundLayer.remove(diagramFigure);
		   }
	   }
	   else {
		   super.removeChildVisual(child);
	   }
   }

	/**
	 * Creates and returns this root's scaled layers.
	 * 
	 * @return the newly created scaled layers
	 */
	protected ScalableFreeformLayeredPane createScaledLayers() 
	{
		ScalableFreeformLayeredPane layers = super.createScaledLayers();
		// Insertion order is paint order: background at the bottom, then grid, shadow, printable
		// content and scaled feedback on top. The grid, printable and feedback layers are taken
		// over from the default scaled pane.
		ScalableFreeformLayeredPane scaledLayers = new ScaledLayeredPane();
		scaledLayers.add(new FreeformLayer(), DIAGRAM_BACKGROUND_LAYER);
		scaledLayers.add(layers.getLayer(LayerConstants.GRID_LAYER), LayerConstants.GRID_LAYER);
		scaledLayers.add(new FreeformLayer(),SHADOW_LAYER);
		scaledLayers.add(layers.getLayer(LayerConstants.PRINTABLE_LAYERS), LayerConstants.PRINTABLE_LAYERS);
		scaledLayers.add(layers.getLayer(LayerConstants.SCALED_FEEDBACK_LAYER), LayerConstants.SCALED_FEEDBACK_LAYER);
		return scaledLayers;
	}
	
	protected void createLayers(LayeredPane layeredPane) 
	{	    
		super.createLayers(layeredPane);
		// Added after the inherited layers and outside the scaled pane, so these two paint above
		// everything else and do not follow the zoom.
		layeredPane.add(new FreeformLayer(), WATERMARK_LAYER);
		layeredPane.add(new FreeformLayer(), LICENSE_LAYER);
	}
	

	
	protected LayeredPane createPrintableLayers() 
	{
		// Only connections and primary content are printable. The connection layer is added first,
		// so connections paint beneath the node figures.
		FreeformLayeredPane layers = new FreeformLayeredPane();
		layers.add(new ConnectionLayer(), CONNECTION_LAYER);
		layers.add(new FreeformLayer(), PRIMARY_LAYER);
		return layers;
	}
}
