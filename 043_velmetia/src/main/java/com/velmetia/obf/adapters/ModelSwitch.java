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

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> The <b>Switch</b> for the model's inheritance
 * hierarchy. It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object and proceeding up the inheritance
 * hierarchy until a non-null result is returned, which is the result of the
 * switch. <!-- end-user-doc -->
 * 
 * @see com.velmetia.umllab.managers.ManagersPackage
 */

public class ModelSwitch<T> {

	/**
	 * The cached model package
	 * 
	 */
	protected static ManagersPackage managersPackage;

	/**
	 * Creates an instance of the switch.
	 * <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 */
	public ModelSwitch() {
		// The package is cached statically. The first instance sets it and later ones reuse it.
		if (managersPackage == null) {
			managersPackage = ManagersPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns
	 * a non null result; it yields that result.<!-- end-user-doc -->
	 * 
	 * @return the first non-null result returned by a <code>caseXXX</code>
	 *         call.
	 */
	public T doSwitch(EObject theEObject) {
		// Dispatch starts at the object's own class.
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns
	 * a non null result; it yields that result.<!-- end-user-doc -->
	 * 
	 * @return the first non-null result returned by a <code>caseXXX</code>
	 *         call.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// Classes of this package dispatch on their classifier ID. A class from another package
		// climbs through its first supertype only. For example, a foreign class whose first
		// supertype has ID 5 is handled as case 5. A chain that never reaches this package ends in
		// defaultCase.
		if (theEClass.eContainer() == managersPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		} else {
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
					eSuperTypes.isEmpty() ?
							defaultCase(theEObject) :
							doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns
	 * a non null result; it yields that result.<!-- end-user-doc -->
	 * 
	 * @return the first non-null result returned by a <code>caseXXX</code>
	 *         call.
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		// The case numbers must equal the ManagersPackage classifier IDs, because each case casts
		// to its class. Each case tries its own caseXXX first, then its supertypes' cases, then
		// defaultCase. The first non-null result wins.
		switch (classifierID) {
		case 0: {
			T result = caseRoot((ModelSet) theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 1: {
			T result = caseModelElement((ModelManager) theEObject);
			// ModelManager is passed where a ModelSet is expected, so caseRoot is the supertype
			// fallback for case 1.
			if (result == null) result = caseRoot((ModelManager)theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 2: {
			T result = caseModelManager((ModelRegistry) theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 3: {
			T result = caseRegistry((ModelReference) theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 4: {
			T result = caseResource((ModelPackage) theEObject);
			// ModelPackage is passed where a ModelReference is expected, so caseRegistry is the
			// supertype fallback for case 4.
			if (result == null) result = caseRegistry((ModelPackage)theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 5: {
			T result = caseFile((ManagedModel) theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 6: {
			T result = caseProfile((ResourceFilterContainer) theEObject);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 7: {
			T result = caseResourceSetHolder((ResourceFilter) theEObject);
			if (result == null)
				result = defaultCase(theEObject);
			return result;
		}
		default:
			// An ID with no case goes straight to defaultCase.
			return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Set</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Model Set</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseRoot(ModelSet object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Package</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Model Package</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseResource(ModelPackage object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Managed Model</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Managed Model</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseFile(ManagedModel object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Resource Filter Container</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Resource Filter Container</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseProfile(ResourceFilterContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '
	 * <em>Resource Filter</em>'. <!-- begin-user-doc --> This
	 * implementation returns null; returning a non-null result will terminate
	 * the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Resource Filter</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseResourceSetHolder(ResourceFilter object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Registry</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Registry</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseModelManager(ModelRegistry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Reference</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Model Reference</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseRegistry(ModelReference object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Manager</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '
	 *         <em>Model Manager</em>'.
	 * @see #doSwitch(EObject) doSwitch(object)
	 */
	public T caseModelElement(ModelManager object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a
	 * non-null result will terminate the switch, but this is the last case
	 * anyway. <!-- end-user-doc -->
	 * 
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T defaultCase(EObject object) {
		return null;
	}

}
