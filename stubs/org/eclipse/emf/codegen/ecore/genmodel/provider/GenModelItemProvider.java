/*
 * Stand-in for org.eclipse.emf.codegen.ecore.genmodel.provider.GenModelItemProvider of the
 * unserved org.eclipse.emf.codegen.ecore.ui plug-in: a generator model as a tree item, labelled
 * with its model name, whose children are its packages.
 */
package org.eclipse.emf.codegen.ecore.genmodel.provider;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EStructuralFeature;

public class GenModelItemProvider extends GenBaseItemProvider {

	public GenModelItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
		return Collections.singleton(GenModelPackage.Literals.GEN_MODEL__GEN_PACKAGES);
	}

	@Override
	public String getText(Object object) {
		return ((GenModel) object).getModelName();
	}
}
