package com.velmetia.obf.adapters;

import com.velmetia.diagrams.DiagramElement2;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;

/**
 * Selects DiagramElement2 instances and objects adaptable to them.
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
		if (toTest instanceof DiagramElement2)
		{
			return true;
		}
		// Any other object is accepted only if it is adaptable and yields a DiagramElement2
		// adapter.
		if (toTest instanceof IAdaptable)
		{
			IAdaptable adaptable = (IAdaptable) toTest;
			if (adaptable.getAdapter(DiagramElement2.class) != null)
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
