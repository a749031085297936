package com.velmetia.diagram.editpolicies;

import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;

import com.velmetia.diagrams.locators.CornerLocator;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * Shows a watermark and, unless disabled, a copyright notice on the diagram.
 */
public class WatermarkEditPolicy extends ScrollRelocatingEditPolicy {

	private static final String WATERMARK_PROPERTY= "ixveza.umllab.watermark";
	private static final String COPYRIGHT_PROPERTY= "ixveza.umllab.watermark.copyright";
	private static final String COPYRIGHT_TEXT= "\u00a9 2010 Example Company";
	public static final String WATERMARK_EDITPOLICY= "WATERMARK_EDITPOLICY";

	/**
	 * A {@link Label} that sets the alpha value to 150 while painting.
	 */
	private class WatermarkLabel extends Label {

		public WatermarkLabel() {
			super(DiagramsEditorPlugin.getDefault().getImageRegistry().get("IxvezaWatermark_160px.png"));
		}

		/**
		 * Sets the graphics alpha to 150 while painting.
		 *
		 * @see org.eclipse.draw2d.Label#paint(org.eclipse.draw2d.Graphics)
		 */
		@Override
		public void paint(Graphics graphics) {
			// pushState and popState confine the alpha change to this label, so figures painted
			// afterwards keep their own alpha.
			graphics.pushState();
			graphics.setAlpha(150);
			super.paint(graphics);
			graphics.popState();
		}

		@Override
		public boolean containsPoint(int x, int y) {
			// Never reporting a hit lets mouse events pass through to the diagram underneath.
			return false;
		}
	}

	/**
	 * Installs the listeners.
	 */
	@Override
	public void activate() {
		installListeners(null);
	}

	@Override
	protected boolean shouldRelocate(LicenseStatus status) {
		// Decided by the watermark property alone, whatever the status.
		return isWatermarkEnabled();
	}

	@Override
	protected void populateFigures(LicenseStatus status, IFigure mainParent, Map<IFigure, Locator> target) {
		target.put(new WatermarkLabel(), new CornerLocator(mainParent, 9, 20, 20));
		if (isCopyrightEnabled()) {
			Label txtLabel= new Label(COPYRIGHT_TEXT);
			txtLabel.setForegroundColor(ColorConstants.darkGray);
			target.put(txtLabel, new CornerLocator(mainParent, 20, -10, -10));
		}
	}

	private boolean isWatermarkEnabled() {
		// Boolean.parseBoolean is true only for "true" in any letter case, so an unset property
		// keeps the watermark off.
		boolean watermarkEnabled= Boolean.parseBoolean(System.getProperty(WATERMARK_PROPERTY));
		if (watermarkEnabled) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCopyrightEnabled() {
		String copyrightProperty= System.getProperty(COPYRIGHT_PROPERTY);
		// Only an explicitly set non-true value disables the notice: unset or "TRUE" keeps it,
		// while "no" or "false" removes it.
		if (copyrightProperty != null && Boolean.parseBoolean(copyrightProperty) == false) {
			return false;
		}
		return true;
	}

	@Override
	protected String getLayerId() {
		return "Watermark and Copyright Layer";
	}
}
