/*
 * Stand-in for org.eclipse.emf.codegen.ecore.genmodel.provider.GenPackageItemProvider of the
 * unserved org.eclipse.emf.codegen.ecore.ui plug-in: a generator package as a tree item, labelled
 * with its package name, whose children are its nested packages.
 */
package org.eclipse.emf.codegen.ecore.genmodel.provider;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EStructuralFeature;

public class GenPackageItemProvider extends GenBaseItemProvider {

	public GenPackageItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
		return Collections.singleton(GenModelPackage.Literals.GEN_PACKAGE__NESTED_GEN_PACKAGES);
	}

	@Override
	public String getText(Object object) {
		return ((GenPackage) object).getPackageName();
	}
}
