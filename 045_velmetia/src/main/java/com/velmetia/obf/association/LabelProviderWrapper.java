/*
 * Adapts a plain JFace ILabelProvider to the StyledCellLabelProvider type by forwarding image,
 * text, listener and label-property calls to the wrapped provider; dispose is the only method that
 * also runs inherited code.
 */
package com.velmetia.obf.association;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.swt.graphics.Image;

public class LabelProviderWrapper
	extends StyledCellLabelProvider
{
	private final ILabelProvider delegate;
	
	public LabelProviderWrapper(ILabelProvider delegate)
	{
		super();
		this.delegate = delegate;
	}

	public Image getImage(Object element)
	{
		return delegate.getImage(element);
	}

	public String getText(Object element)
	{
		return delegate.getText(element);
	}

	public void addListener(ILabelProviderListener listener)
	{
		delegate.addListener(listener);
	}

	public void dispose()
	{
		// Disposes the wrapped provider first and then the cell label provider's own resources, so
		// discarding the wrapper releases both.
		delegate.dispose();
		super.dispose();
	}

	public boolean isLabelProperty(Object element, String property)
	{
		return delegate.isLabelProperty(element, property);
	}

	public void removeListener(ILabelProviderListener listener)
	{
		delegate.removeListener(listener);
	}
}
