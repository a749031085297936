/*
 * Declares the EMF factory for the managers package; eINSTANCE is set by a static init call when
 * the interface is initialized, the create methods yield model objects, and getManagersPackage
 * links back to the package.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EFactory;

public interface ManagersFactory extends EFactory {
    ManagersFactory eINSTANCE = com.velmetia.obf.impl.ManagersFactoryImpl.init();

    Workspace createWorkspace();

    ModelManager createModelManager();

    ModelNode createResourceSet();

    ModelEntry createResourceEntry();

    ModelSetOwner createModelSetEntry();

    ResourceSetHolder createItemDefinition();

    ModelSet createModelSet();

    ModelDescriptor createModelDescriptor();

    ManagersPackage getManagersPackage();
}
