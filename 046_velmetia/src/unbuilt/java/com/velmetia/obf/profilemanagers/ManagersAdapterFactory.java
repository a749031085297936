package com.velmetia.obf.profilemanagers;

import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelDescriptor;
import com.velmetia.umllab.managers.ModelEntry;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelNode;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.managers.ModelSetOwner;
import com.velmetia.umllab.managers.ResourceSetHolder;
import com.velmetia.umllab.managers.Workspace;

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
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	protected static ManagersPackage managersPackage;

	/**
	 * Creates an instance of the adapter factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public ManagersAdapterFactory() {
		// The package is held in a static field shared by every factory. The first constructor
		// sets it, and isFactoryForType compares against it.
		if (managersPackage == null) {
			managersPackage = ManagersPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object.
	 * <!-- begin-user-doc -->
	 * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
	 * <!-- end-user-doc -->
	 * @return whether this factory is applicable for the type of the object.
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		// Only the package itself or objects whose EClass is declared directly in this package
		// qualify. An instance of a class from another package that merely extends a managers
		// class returns false.
		if (object == managersPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject)object).eClass().getEPackage() == managersPackage;
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	protected ManagersSwitch<Adapter> adapterSwitch = new ManagersSwitch<Adapter>() {
				// Each case returns its createXXX result. A null result lets ManagersSwitch try
				// the next case, so for a ModelManager createWorkspaceAdapter is tried after
				// createModelManagerAdapter, and for a ModelNode createModelDescriptorAdapter is
				// tried after createModelNodeAdapter.
				@Override
				public Adapter caseWorkspace(Workspace object) {
					return createWorkspaceAdapter();
				}
				@Override
				public Adapter caseModelManager(ModelManager object) {
					return createModelManagerAdapter();
				}
				@Override
				public Adapter caseModelSet(ModelSet object) {
					return createModelSetAdapter();
				}
				@Override
				public Adapter caseModelDescriptor(ModelDescriptor object) {
					return createModelDescriptorAdapter();
				}
				@Override
				public Adapter caseModelNode(ModelNode object) {
					return createModelNodeAdapter();
				}
				@Override
				public Adapter caseModelEntry(ModelEntry object) {
					return createModelEntryAdapter();
				}
				@Override
				public Adapter caseModelSetOwner(ModelSetOwner object) {
					return createModelSetOwnerAdapter();
				}
				@Override
				public Adapter caseResourceSetHolder(ResourceSetHolder object) {
					return createResourceSetHolderAdapter();
				}
				// Reached when no model-specific case produced an adapter, or for an object whose
				// class chain never reaches this package.
				@Override
				public Adapter defaultCase(EObject object) {
					return createEObjectAdapter();
				}
			};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 */
	public Adapter createAdapter(Notifier target) {
		// The target must be an EObject; any other Notifier, such as a Resource, fails this cast
		// with a ClassCastException. A null result from the switch means no adapter is created for
		// the target.
		return adapterSwitch.doSwitch((EObject)target);
	}


	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.Workspace <em>Workspace</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.Workspace
	 */
	public Adapter createWorkspaceAdapter() {
		// Also serves ModelManager objects when createModelManagerAdapter returns null.
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ModelNode <em>Model Node</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ModelNode
	 */
	public Adapter createModelNodeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ModelEntry <em>Model Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ModelEntry
	 */
	public Adapter createModelEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ModelSetOwner <em>Model Set Owner</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ModelSetOwner
	 */
	public Adapter createModelSetOwnerAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ResourceSetHolder <em>Resource Set Holder</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ResourceSetHolder
	 */
	public Adapter createResourceSetHolderAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ModelSet <em>Model Set</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ModelSet
	 */
	public Adapter createModelSetAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ModelDescriptor <em>Model Descriptor</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ModelDescriptor
	 */
	public Adapter createModelDescriptorAdapter() {
		// Also serves ModelNode objects when createModelNodeAdapter returns null.
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.managers.ModelManager <em>Model Manager</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.velmetia.umllab.managers.ModelManager
	 */
	public Adapter createModelManagerAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 */
	public Adapter createEObjectAdapter() {
		// Last fallback for every object; returning null here leaves the object without an
		// adapter.
		return null;
	}

}
