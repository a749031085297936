/*
 * Root edit part that builds a custom layer stack and puts diagram edit part figures on a
 * background layer beneath the grid. The zoomed layers are, from bottom to top, background, grid,
 * shadow, printable and scaled feedback. Within the printable layers, connections lie under the
 * primary layer. Watermark and license layers sit above the unscaled layers.
 */
package com.velmetia.obf.layers;

import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

public class DiagramRootEditPart extends ScalableFreeformRootEditPart {

	public static final String INFO_LAYER = "Info Layer";
	public static final String SHADOW_LAYER = "Shadow Layer";
	public static final String DIAGRAM_BACKGROUND_LAYER = "Diagram Background Layer";
	public static final String LICENSE_LAYER = "License Layer";
	public static final String WATERMARK_AND_COPYRIGHT_LAYER = "Watermark and Copyright Layer";
	
	public DiagramRootEditPart() {
	}

	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		// Diagram edit part figures go to the background layer and the requested index is ignored;
		// all other children use the superclass placement.
		if (childEditPart instanceof AbstractDiagramEditPart) {
			AbstractDiagramEditPart editPart = (AbstractDiagramEditPart) childEditPart;
			IFigure child = editPart.getFigure();
			IFigure parent = getLayer(DIAGRAM_BACKGROUND_LAYER);
			parent.add(child);
		} else {
			super.addChildVisual(childEditPart, index);
		}
	}

	@Override
	protected void removeChildVisual(EditPart childEditPart) {
		if (childEditPart instanceof AbstractDiagramEditPart) {
			AbstractDiagramEditPart editPart = (AbstractDiagramEditPart) childEditPart;
			IFigure parent = getLayer(DIAGRAM_BACKGROUND_LAYER);
			IFigure child = editPart.getFigure();
			// Removal is skipped when the figure is not in the background layer, so a repeated
			// removal does nothing.
			if (parent.getChildren().contains(child)) {
				parent.remove(child);
			}
		} else {
			super.removeChildVisual(childEditPart);
		}
	}

	@Override
	protected ScalableFreeformLayeredPane createScaledLayers() {
		// The default pane is built only so its grid, printable and feedback layers can be reused;
		// adding each one to the new pane detaches it from the default pane.
		ScalableFreeformLayeredPane defaultScaledLayers = super.createScaledLayers();
		// This pane paints zoomed children through rotation-aware graphics.
		ScalableFreeformLayeredPane layers = new ScaledLayerPane();
        layers.add(new FreeformLayer(), DIAGRAM_BACKGROUND_LAYER);
        layers.add(defaultScaledLayers.getLayer(LayerConstants.GRID_LAYER), LayerConstants.GRID_LAYER);
        layers.add(new FreeformLayer(), SHADOW_LAYER);
        layers.add(defaultScaledLayers.getLayer(LayerConstants.PRINTABLE_LAYERS), LayerConstants.PRINTABLE_LAYERS);
        layers.add(defaultScaledLayers.getLayer(SCALED_FEEDBACK_LAYER), SCALED_FEEDBACK_LAYER);
		return layers;
	}

	@Override
	protected void createLayers(LayeredPane layeredPane) {
		super.createLayers(layeredPane);
        // Both layers are added after the superclass layers, so they paint above them, with the
        // license layer topmost.
        layeredPane.add(new FreeformLayer(), WATERMARK_AND_COPYRIGHT_LAYER);
        layeredPane.add(new FreeformLayer(), LICENSE_LAYER);
	}

	protected LayeredPane createPrintableLayers() {
		FreeformLayeredPane layeredPane = new FreeformLayeredPane();
		// The connection layer is added first, so nodes on the primary layer paint over
		// connections.
		layeredPane.add(new ConnectionLayer(), CONNECTION_LAYER);
		layeredPane.add(new FreeformLayer(), LayerConstants.PRIMARY_LAYER);
		return layeredPane;
	}

}
