package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EFactory;

import com.velmetia.umllab.managers.impl.ManagersFactoryImpl;

/**
 * Creates the objects of the managers model.
 */
public interface ManagersFactory extends EFactory {
	ManagersFactory eINSTANCE = ManagersFactoryImpl.init();

	ModelSet createModelSet();
	ModelManager createModelManager();
	ModelRegistry createLabelProvider();
	ModelReference createModelReference();
	ModelPackage createModelResource();
	ManagedModel createManagedModel();
	ResourceFilterContainer createModelRegistry();
	ResourceFilter createViewSetting();
	ManagersPackage getManagersPackage();
}
