/*
 * Renders viewer cells as styled text plus an icon. update asks the subclass's getStyledText for a
 * styled label, and when that returns null it falls back to plain getText, which is the element's
 * toString. Icons come from the element's IWorkbenchAdapter image descriptor. They are created
 * through a LocalResourceManager that is built on first use and owns those images until dispose
 * releases it.
 */
package com.velmetia.obf.labelprovider;

import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * An abtract Styled Label provider.
 */
abstract public class AbstractStyledLabelProvider extends StyledCellLabelProvider implements
	DelegatingStyledCellLabelProvider.IStyledLabelProvider, ILabelProvider {

	/**
	 * Built lazily by getResourceManager, so a provider that never shows an image never allocates
	 * one; every image it creates lives until dispose.
	 */
	private ResourceManager resourceManager;

	public AbstractStyledLabelProvider() {
		// do nothing
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		StyledString styledString = getStyledText(element);
		// A null styled string means the subclass does not style this element. For example,
		// FileStyledLabelProvider returns null for non-file elements, so those cells show toString
		// with no style ranges.
		if (styledString == null) {
			styledString = new StyledString();
			styledString.append(getText(element));
		}
		cell.setText(styledString.toString());
		cell.setStyleRanges(styledString.getStyleRanges());
		cell.setImage(getImage(element));
	}

	@Override
	public Image getImage(Object element) {
		IWorkbenchAdapter adapter = AdapterUtil.getAdapter(element, IWorkbenchAdapter.class);
		if (adapter == null) {
			return null;
		}
		ImageDescriptor descriptor = adapter.getImageDescriptor(element);
		if (descriptor == null) {
			return null;
		}
		// Going through the manager ties the image's lifetime to this provider, so all images it
		// created are freed together in dispose.
		return getResourceManager().get(descriptor);
	}

	@Override
	public String getText(Object element) {
		return element.toString();
	}

	private ResourceManager getResourceManager() {
		if (resourceManager == null) {
			resourceManager = new LocalResourceManager(JFaceResources.getResources());
		}
		return resourceManager;
	}

	@Override
	public void dispose() {
		if (resourceManager != null) {
			resourceManager.dispose();
			// Clearing the field lets a later getImage build a fresh manager instead of reusing
			// the disposed one.
			resourceManager = null;
		}
		super.dispose();
	}

}
