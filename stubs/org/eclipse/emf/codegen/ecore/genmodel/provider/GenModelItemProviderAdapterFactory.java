/*
 * Stand-in for org.eclipse.emf.codegen.ecore.genmodel.provider.GenModelItemProviderAdapterFactory
 * of the unserved org.eclipse.emf.codegen.ecore.ui plug-in: adapts generator models and their
 * packages to the item providers that the EMF converter's package page shows them through.
 */
package org.eclipse.emf.codegen.ecore.genmodel.provider;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.codegen.ecore.genmodel.util.GenModelAdapterFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;

public class GenModelItemProviderAdapterFactory extends GenModelAdapterFactory {

	protected GenModelItemProvider genModelItemProvider;

	protected GenPackageItemProvider genPackageItemProvider;

	protected Collection<Object> supportedTypes = new ArrayList<Object>();

	public GenModelItemProviderAdapterFactory() {
		supportedTypes.add(IEditingDomainItemProvider.class);
		supportedTypes.add(IStructuredItemContentProvider.class);
		supportedTypes.add(ITreeItemContentProvider.class);
		supportedTypes.add(IItemLabelProvider.class);
	}

	@Override
	public Adapter createGenModelAdapter() {
		if (genModelItemProvider == null) {
			genModelItemProvider = new GenModelItemProvider(this);
		}
		return genModelItemProvider;
	}

	@Override
	public Adapter createGenPackageAdapter() {
		if (genPackageItemProvider == null) {
			genPackageItemProvider = new GenPackageItemProvider(this);
		}
		return genPackageItemProvider;
	}

	@Override
	public boolean isFactoryForType(Object type) {
		return supportedTypes.contains(type) || super.isFactoryForType(type);
	}

	@Override
	public Adapter adapt(Notifier notifier, Object type) {
		return super.adapt(notifier, this);
	}

	@Override
	public Object adapt(Object object, Object type) {
		if (isFactoryForType(type)) {
			Object adapter = super.adapt(object, type);
			if (!(type instanceof Class<?>) || ((Class<?>) type).isInstance(adapter)) {
				return adapter;
			}
		}
		return null;
	}
}
