/*
 * Keeps a set of overlay figures pinned to the visible part of the viewer while it scrolls or
 * resizes. installListeners hooks the viewport's horizontal and vertical range models and its
 * figure-moved events, and each event calls relocateFigures. On first use, relocateFigures has the
 * subclass fill a figure-to-locator map, adds those figures to the subclass's layer, and then lets
 * every locator reposition its figure. Subclasses decide from a LicenseStatus whether relocation
 * happens at all and which figures appear. uninstallListeners, also run on deactivate, removes the
 * listeners and clears the layer and map, so the next install starts fresh.
 */
package com.velmetia.diagram.editpolicies;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Authorization;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.LicenseType;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

import com.velmetia.obf.licensing.LicenseInfo;
import com.velmetia.obf.licensing.LicenseUtil;

/**
 * An edit policy that keeps its figures relative to the viewport while scrolling
 */
public abstract class ScrollRelocatingEditPolicy extends AbstractEditPolicy  {
	/**
	 * These listener instances are kept so that uninstall can remove exactly the ones that were
	 * added.
	 */
	private PropertyChangeListener rangeListener;
	private FigureListener figureListener;
	/**
	 * Null until the first relocation and again after removeFigures. It is a LinkedHashMap, so
	 * figures are added and relocated in the order populateFigures inserted them.
	 */
	private Map<IFigure, Locator> locatorMap;
	/**
	 * Guards against registering the listeners twice and marks whether uninstall has anything to
	 * remove.
	 */
	private boolean installed;
	
	public boolean isInstalled() {
		return installed;
	}
	
	protected abstract boolean shouldRelocate(LicenseStatus status);

	protected void installListeners(final LicenseStatus status) {
		if (!installed && shouldRelocate(status)) {
			EditPartViewer viewer = getHost().getViewer();
			// These early returns leave installed false, so a later call can try again once the
			// viewer, canvas and viewport exist.
			if (viewer == null) return;
			FigureCanvas canvas = (FigureCanvas) viewer.getControl();
			if (canvas == null) return;
			//get Viewport (which is used for scrolling)
			Viewport viewport = canvas.getViewport();
			if (viewport == null) return;
			
			//scroll listener
			rangeListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					// Range models report several properties; only changes to "value", the scroll
					// position, trigger relocation.
					if ("value".equals(event.getPropertyName())) //$NON-NLS-1$
						relocateFigures(status);
				}
			};
			viewport.getHorizontalRangeModel().addPropertyChangeListener(rangeListener);
			viewport.getVerticalRangeModel().addPropertyChangeListener(rangeListener);
			
			//viewport size listener
			figureListener = new FigureListener() {
				public void figureMoved(IFigure source) {
					relocateFigures(status);
				}
			};
			viewport.addFigureListener(figureListener);
			
			installed = true;
		}
	}

	@Override
	public void deactivate() {
		uninstallListeners();
	}
	
	protected void uninstallListeners() {
		if (installed) {
			EditPartViewer viewer = getHost().getViewer();
			Viewport viewport = ((FigureCanvas)viewer.getControl()).getViewport();
			viewport.getHorizontalRangeModel().removePropertyChangeListener(rangeListener);
			viewport.getVerticalRangeModel().removePropertyChangeListener(rangeListener);
			// An IllegalArgumentException from removal is ignored, so the layer and map are still
			// cleared.
			try {
				viewport.removeFigureListener(figureListener);
			} catch (IllegalArgumentException e) {
				//do nothing
			}
			//remove figures
			LayerManager layerManager = (LayerManager)viewer.getEditPartRegistry().get(LayerManager.ID);
			IFigure highlightLayer = (FreeformLayer)layerManager.getLayer(getLayerId());
			// Removes every child of the layer, not just the mapped figures. removeFigures then
			// detaches any mapped figure still parented elsewhere and drops the map.
			highlightLayer.removeAll();
			removeFigures();
			installed = false;
		}
	}
	
	protected abstract String getLayerId();
	
	
	protected void removeFigures() {
		if (locatorMap != null) {
			for (IFigure figure : locatorMap.keySet()) {
				IFigure parent = figure.getParent();
				if (parent != null) {
					parent.remove(figure);
					LayoutManager manager = parent.getLayoutManager();
					if(manager!=null)
						manager.remove(figure);
				}
			}
			locatorMap.clear();
		}
		locatorMap = null;
	}

	protected void relocateFigures(LicenseStatus status) {
		// The map is built once per installation; later events only run the relocation loop below.
		if (locatorMap == null) {
			EditPartViewer viewer = getHost().getViewer();
			Viewport viewport = ((FigureCanvas)viewer.getControl()).getViewport();
			LayerManager layerManager = (LayerManager) viewer.getEditPartRegistry().get(LayerManager.ID);
			IFigure highlightLayer = layerManager.getLayer(getLayerId());
			
			locatorMap = new LinkedHashMap<IFigure, Locator>();
			
			// The status captured when the listeners were installed is passed on, so the figures
			// reflect that status for as long as the listeners stay installed.
			populateFigures(status, viewport, locatorMap);
			
			//add highlights to the highlight layer
			for (IFigure highlightFigure : locatorMap.keySet()) {
				highlightLayer.add(highlightFigure);
			}
		}
		
		//relocate all figures according to locators
		for (Iterator<Entry<IFigure, Locator>> it = locatorMap.entrySet().iterator(); it.hasNext(); ) {
			Entry<IFigure, Locator> entry = it.next();
			entry.getValue().relocate(entry.getKey());
		}
		
	}
	
	protected abstract void populateFigures(LicenseStatus status, IFigure viewport, Map<IFigure,Locator> locatorMap);

	/**
	 * Holds license values. It is built either from a response, copying its validity,
	 * authorization and type, or directly from those three values with no response.
	 */
	public class LicenseStatus {
		
		private LicenseResponse response;

		private Validity validity;

		private Authorization authorization;

		private LicenseType licenseType;
		
		public LicenseStatus(LicenseResponse response) {
			this.response = response;
			this.validity = response.getValidity();
			this.authorization = response.getAuthorization();
			this.licenseType = response.getLicenseType();
		}

		public LicenseStatus(Validity validity,
				Authorization authorization, LicenseType licenseType) {
			this.validity = validity;
			this.authorization = authorization;
			this.licenseType = licenseType;
		}

		public Authorization getAuthorization() {
			return authorization;
		}

		public LicenseType getLicenseType() {
			return licenseType;
		}

		public Validity getValidity() {
			return validity;
		}
		
		public boolean isValid() {
			// Without a response, as with the three-value constructor, isValid and isActive report
			// false and getValidUntil returns null.
			if (response == null) {
				return false;
			}
			return response.isValid();
		}

		public Date getValidUntil() {
			if (response == null) {
				return null;
			}
			return response.getValidUntil();
		}
		
		public boolean isActive() {
			if (response == null) {
				return false;
			}
			// Active only when the conversion yields non-null info that reports itself active.
			LicenseInfo info = LicenseUtil.toLicenseInfo(response);
			if (info == null || !info.isActive()) {
				return false;
			}
			return true;
		}
	}

}
