package com.velmetia.obf.adapters;

import com.velmetia.diagrams.DiagramObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;

/**
 * Selects DiagramObject instances and objects adaptable to them.
 */
public class ShapeFilter implements IFilter
{
	/**
	 * @see org.eclipse.jface.viewers.IFilter#select(java.lang.Object)
	 */
	@Override
	public boolean select(Object toTest)
	{
		// Direct instances are accepted.
		if (toTest instanceof DiagramObject)
		{
			return true;
		}
		// Any other object is accepted only if it is adaptable and yields a DiagramObject
		// adapter.
		if (toTest instanceof IAdaptable)
		{
			IAdaptable adaptable = (IAdaptable) toTest;
			if (adaptable.getAdapter(DiagramObject.class) != null)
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
