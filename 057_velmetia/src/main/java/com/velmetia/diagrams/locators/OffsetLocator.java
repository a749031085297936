/*
 * Locator whose placement is shifted by a settable point offset.
 */
package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Point;

public interface OffsetLocator extends Locator {
	
	void setOffset(Point offset);
	Point getOffset();

}
