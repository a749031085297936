/*
 * Accepts an object when it is a DiagramElement, or an IAdaptable whose
 * getAdapter(DiagramElement.class) gives any non-null result; every other object, null included,
 * is rejected.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.DiagramElement;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;

/**
 * Selects diagram elements and objects adaptable to them.
 */
public class DiagramFilter implements IFilter
{
	/**
	* @see org.eclipse.jface.viewers.IFilter#select(java.lang.Object)
	*/
	@Override
	public boolean select(Object toTest)
	{
		if (toTest instanceof DiagramElement)
		{
			return true;
		}
		if (toTest instanceof IAdaptable)
		{
			IAdaptable adaptable = (IAdaptable) toTest;
			if (adaptable.getAdapter(DiagramElement.class) != null)
			{
				return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}
}
