/*
 * Stand-in for org.eclipse.emf.codegen.ecore.genmodel.provider.GenBaseItemProvider of the
 * unserved org.eclipse.emf.codegen.ecore.ui plug-in: the item provider base of generator model
 * elements, and the image that it composes from one icon.
 */
package org.eclipse.emf.codegen.ecore.genmodel.provider;

import java.util.Collections;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;

public class GenBaseItemProvider extends ItemProviderAdapter
		implements IEditingDomainItemProvider, IStructuredItemContentProvider, ITreeItemContentProvider, IItemLabelProvider {

	public GenBaseItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	/** An image made of the one given image. */
	public static class UnderlayedImage extends ComposedImage {

		public UnderlayedImage(Object image) {
			super(Collections.singletonList(image));
		}
	}
}
