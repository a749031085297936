/*
 * Stand-in for org.eclipse.gef.palette.PaletteToolbar, which the served GEF 3.2 jar lacks (it came
 * with GEF 3.4): a palette container for the tool row at the top of the palette. The 3.2 palette
 * viewer has no toolbar edit part, so the row is shown as a palette group.
 */
package org.eclipse.gef.palette;

/**
 * A palette container holding the palette's tool row.
 */
public class PaletteToolbar extends PaletteGroup {

	public PaletteToolbar(String label) {
		super(label);
	}
}
