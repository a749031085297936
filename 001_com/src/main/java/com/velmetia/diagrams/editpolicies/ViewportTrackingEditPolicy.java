/*
 * Keeps a set of figures on a named layer repositioned whenever the canvas viewport scrolls or
 * moves. activate installs listeners on both scroll range models and on the viewport figure, but
 * only once and only when the subclass enables the layer. Each scroll value change or viewport
 * move calls refreshLayerFigures. The first refresh asks the subclass to collect figures with
 * their locators and adds them to the layer, and every refresh relocates each figure with its
 * locator. deactivate removes the listeners, empties the layer and drops the collected figures, so
 * the next activation collects them afresh.
 */
package com.velmetia.diagrams.editpolicies;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Keeps figures on a layer positioned relative to the viewport while it
 * scrolls or moves.
 */
public abstract class ViewportTrackingEditPolicy extends AbstractEditPolicy {

	private PropertyChangeListener rangeListener;
	private FigureListener figureListener;
	private Map<IFigure, Locator> layerFigures;
	/**
	 * Keeps listeners from being installed or removed twice; it is set only after all listeners
	 * are attached.
	 */
	private boolean active;

	public ViewportTrackingEditPolicy(){
		super();
	}
	/**
	 * @see org.eclipse.gef.EditPolicy#activate()
	 */
	@Override
	public void activate() {
		installListeners();
	}
	
	public boolean isActive() {
		return active;
	}

	protected abstract boolean isLayerEnabled();

	protected void installListeners() {
		if (active || !isLayerEnabled())
			return;

		// Assumes the viewer's control is a FigureCanvas; uninstallListeners and
		// refreshLayerFigures repeat the same cast.
		Viewport viewport = ((FigureCanvas)getHost().getViewer().getControl()).getViewport();

		rangeListener = new PropertyChangeListener() {
			/* (non-Javadoc)
			 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
			 */
			public void propertyChange(PropertyChangeEvent event) {
				// Only value changes trigger a refresh, so other range properties such as extent
				// are ignored.
				if (RangeModel.PROPERTY_VALUE.equals(event.getPropertyName()))
					ViewportTrackingEditPolicy
						.this.refreshLayerFigures();
			}
		};
		viewport.getHorizontalRangeModel().addPropertyChangeListener(rangeListener);
		viewport.getVerticalRangeModel().addPropertyChangeListener(rangeListener);

		figureListener = new FigureListener() {
			public void figureMoved(IFigure source) {
				refreshLayerFigures();
			}
		};
		viewport.addFigureListener(figureListener);

		active = true;
	}

	/**
	 * @see org.eclipse.gef.EditPolicy#deactivate()
	 */
	@Override
	public void deactivate() {
		uninstallListeners();
	}

	protected void uninstallListeners() {
		if (!active)
			return;

		EditPartViewer viewer = getHost().getViewer();
		Viewport viewport = ((FigureCanvas)viewer.getControl()).getViewport();

		viewport.getHorizontalRangeModel().removePropertyChangeListener(rangeListener);
		viewport.getVerticalRangeModel().removePropertyChangeListener(rangeListener);
		try {
			viewport.removeFigureListener(figureListener);
		} catch (IllegalArgumentException iae) {
			// swallow it
		}

		// The whole layer is emptied, not just the tracked figures.
		IFigure layer = ((LayerManager)viewer.getEditPartRegistry().get(LayerManager.ID)).getLayer(getLayerName());
		((FreeformLayer)layer).removeAll();

		removeLayerFigures();

		active = false;
	}

	protected abstract String getLayerName();

	protected void removeLayerFigures() {
		if (layerFigures != null) {
			for (IFigure layerFigure : layerFigures.keySet()) {
				IFigure parent = layerFigure.getParent();
				if (parent != null) {
					parent.remove(layerFigure);
					LayoutManager layout = parent.getLayoutManager();
					if (layout != null)
						layout.remove(layerFigure);
				}
			}
			layerFigures.clear();
		}
		// Setting the map to null makes the next refresh rebuild it from collectFigures.
		layerFigures = null;
	}

	protected void refreshLayerFigures() {
		if (layerFigures == null) {
			EditPartViewer viewer = getHost().getViewer();
			Viewport viewport = ((FigureCanvas)viewer.getControl()).getViewport();
			IFigure layer = ((LayerManager)viewer.getEditPartRegistry().get(LayerManager.ID)).getLayer(getLayerName());

			// LinkedHashMap keeps collection order, which is also the order in which figures are
			// added to the layer and relocated.
			layerFigures = new LinkedHashMap<IFigure, Locator>();
			collectFigures(viewport, layerFigures);

			for (Iterator<IFigure> iter = layerFigures.keySet().iterator(); iter.hasNext();)
				layer.add(iter.next());
		}

		for (Iterator<IFigure> iter = layerFigures.keySet().iterator(); iter.hasNext();) {
			IFigure figure = iter.next();
			layerFigures.get(figure).relocate(figure);
		}
	}

	/**
	 * Subclasses fill the map with each figure to show and the Locator that positions it; the
	 * container passed in is the viewport.
	 */
	protected abstract void collectFigures(IFigure container, Map<IFigure, Locator> map);

}
