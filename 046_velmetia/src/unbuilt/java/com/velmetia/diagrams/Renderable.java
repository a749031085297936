/*
 * An EObject that can be asked to draw itself through render().
 */
package com.velmetia.diagrams;

import org.eclipse.emf.ecore.EObject;

public interface Renderable extends EObject
{
	void render();
}
