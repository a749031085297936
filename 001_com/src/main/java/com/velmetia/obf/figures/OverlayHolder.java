package com.velmetia.obf.figures;

/**
 * A label holder that provides an overlay.
 */
public interface OverlayHolder extends LabelHolder
{

	/**
	 * Gives access to the overlay provider of this label holder.
	 */
	public OverlayProvider getOverlay();

}
