/*
 * Builds EMF adapters for objects of the managers model: createAdapter passes the target to an
 * inner ModelSwitch, whose cases each call one create method and whose default calls
 * createEObjectAdapter. All create methods here return null, so adapters come only from subclasses
 * that override them. A null from a create method lets the switch fall back as ModelSwitch does;
 * for example, a ModelManager tries createModelElementAdapter, then createRootAdapter, then
 * createEObjectAdapter.
 */
package com.velmetia.obf.adapters;

import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelPackage;
import com.velmetia.umllab.managers.ModelRegistry;
import com.velmetia.umllab.managers.ModelReference;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.managers.ResourceFilter;
import com.velmetia.umllab.managers.ResourceFilterContainer;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> The <b>Adapter Factory</b> for the model. It provides
 * an adapter <code>createXXX</code> method for each class of the model. <!--
 * end-user-doc -->
 * 
 * @see com.velmetia.umllab.managers.ManagersPackage
 */
public class ManagersAdapterFactory extends AdapterFactoryImpl {
	
	/**
	 * Shared by all instances and set on first construction; isFactoryForType compares with it by
	 * identity.
	 */
	protected static ManagersPackage managersPackage;
	
	public ManagersAdapterFactory() {
		if (managersPackage == null) {
			managersPackage = ManagersPackage.eINSTANCE;
		}
	}
	
	@Override
	public boolean isFactoryForType(Object object) {
		if (object == managersPackage) {
			return true;
		}
		if (object instanceof EObject) {
			// Besides the package itself, only EObjects whose EClass belongs to this same package
			// instance are supported; every other object gives false.
			if (((EObject)object).eClass().getEPackage() == managersPackage) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The cases ignore their argument; ModelSwitch has already cast the object by classifier id
	 * before calling them.
	 */
	protected ModelSwitch<Adapter> modelSwitch = new ModelSwitch<Adapter> () {
		
		public Adapter caseRoot(ModelSet object) {
			return createRootAdapter();
		}
		
		public Adapter caseModelElement(ModelManager object) {
			return createModelElementAdapter();
		}
		
		public Adapter caseModelManager(ModelRegistry object) {
			return createModelLibraryAdapter();
		}
		
		public Adapter caseRegistry(ModelReference object) {
			return createRegistryAdapter();
		}
		
		public Adapter caseResource(ModelPackage object) {
			return createResourceAdapter();
		}

		public Adapter caseFile(ManagedModel object) {
			return createFileAdapter();
		}

		public Adapter caseProfile(ResourceFilterContainer object) {
			return createProfileAdapter();
		}
		
		public Adapter caseResourceSetHolder(ResourceFilter object) {
			return createResourceSetHolderAdapter();
		}
		
		public Adapter defaultCase(EObject object) {
			return createEObjectAdapter();
		}
	};
	
	/**
	 * Creates an adapter for the <code>target</code>.
	 * 
	 * @param target
	 *            the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 */
	public Adapter createAdapter(Notifier target) {
		// The target is cast to EObject, so it must be one; the switch result, null included, is
		// returned unchanged.
		return modelSwitch.doSwitch((EObject) target);
	}
	
	public Adapter createRootAdapter() {
		return null;
	}

	public Adapter createResourceAdapter() {
		return null;
	}

	public Adapter createFileAdapter() {
		return null;
	}

	public Adapter createProfileAdapter() {
		return null;
	}
	
	public Adapter createRegistryAdapter() {
		return null;
	}
	
	public Adapter createModelElementAdapter() {
		return null;
	}
	
	public Adapter createResourceSetHolderAdapter() {
		return null;
	}
	
	public Adapter createModelLibraryAdapter() {
		return null;
	}
	
	/**
	 * Reached for objects of no managers class, and after every case whose own create method gave
	 * null.
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}
	
}
