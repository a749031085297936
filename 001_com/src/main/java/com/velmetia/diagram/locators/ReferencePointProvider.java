/*
 * Supplies a single point that other layout code positions figures against.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.geometry.Point;

public interface ReferencePointProvider {
    public Point getReferencePoint();
}
