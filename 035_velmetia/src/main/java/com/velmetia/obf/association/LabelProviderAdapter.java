/*
 * Lets a plain ILabelProvider serve where a StyledCellLabelProvider is expected, forwarding text,
 * image, listener registration and label-property checks to it.
 */
package com.velmetia.obf.association;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.swt.graphics.Image;

/** Label Provider Adapter */
public class LabelProviderAdapter extends StyledCellLabelProvider {

	private final ILabelProvider delegate;

	/** 
	 * Constructs a new instance of this class given its
	 * current label provider.
	 *
	 * @param labelProvider the label provider to use
	 */
	public LabelProviderAdapter(ILabelProvider labelProvider) {
		delegate = labelProvider;
	}


	public Image getImage(Object element) {
		return delegate.getImage(element);
	}

	public String getText(Object element) {
		return delegate.getText(element);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		// Listeners register on the delegate, so its label-change events reach them directly.
		delegate.addListener(listener);
	}

	@Override
	public void dispose() {
		// The adapter owns the delegate: disposing the adapter disposes the delegate first, then
		// its own resources.
		delegate.dispose();
		super.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return delegate.isLabelProperty(element, property);
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		delegate.removeListener(listener);
	}

}
