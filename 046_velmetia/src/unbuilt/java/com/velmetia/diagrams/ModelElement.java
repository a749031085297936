/*
 * Joins Renderable with the EMF EModelElement contract and adds no members.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.ecore.EModelElement;

public interface ModelElement extends Renderable, EModelElement
{
}
