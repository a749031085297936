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
public class ManagersSwitch<T> {

	/**
	 * The cached model package
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 */
	protected static ManagersPackage managersPackage;

	/**
	 * Creates an instance of the switch.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public ManagersSwitch() {
		// The package is held in a static field shared by every switch; the first switch
		// constructed sets it.
		if (managersPackage == null) {
			managersPackage = ManagersPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a
	 * non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code>
	 *         call.
	 */
	public T doSwitch(EObject theEObject) {
		// theEObject must not be null, since its eClass() is read at once.
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a
	 * non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code>
	 *         call.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// Classes of this package are dispatched by classifier ID. For a class from elsewhere only
		// the first supertype is followed, recursively, so a foreign subclass whose first
		// supertype is ModelSet ends in caseModelSet. A class with no supertypes goes to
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
	 * Calls <code>caseXXX</code> for each class of the model until one returns a
	 * non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code>
	 *         call.
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		// The IDs 0 to 7 must match the classifier IDs of the package's classes, because each case
		// casts the object to the matching type. An ID outside that range goes straight to
		// defaultCase.
		switch (classifierID) {
			case 0: {
				Workspace workspace = (Workspace)theEObject;
				T result = caseWorkspace(workspace);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// A ModelManager is tried as ModelManager, then as Workspace, then through
			// defaultCase; the first non-null result wins.
			case 1: {
				ModelManager modelManager = (ModelManager)theEObject;
				T result = caseModelManager(modelManager);
				if (result == null) result = caseWorkspace(modelManager);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 2: {
				ModelSet modelSet = (ModelSet)theEObject;
				T result = caseModelSet(modelSet);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 3: {
				ModelDescriptor modelDescriptor = (ModelDescriptor)theEObject;
				T result = caseModelDescriptor(modelDescriptor);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// A ModelNode falls back to caseModelDescriptor before defaultCase.
			case 4: {
				ModelNode modelNode = (ModelNode)theEObject;
				T result = caseModelNode(modelNode);
				if (result == null) result = caseModelDescriptor(modelNode);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 5: {
				ModelEntry modelEntry = (ModelEntry)theEObject;
				T result = caseModelEntry(modelEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 6: {
				ModelSetOwner modelSetOwner = (ModelSetOwner)theEObject;
				T result = caseModelSetOwner(modelSetOwner);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 7: {
				ResourceSetHolder resourceSetHolder = (ResourceSetHolder)theEObject;
				T result = caseResourceSetHolder(resourceSetHolder);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default:
				return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Workspace</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Workspace</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseWorkspace(Workspace object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Node</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Node</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelNode(ModelNode object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelEntry(ModelEntry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Set Owner</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Set Owner</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelSetOwner(ModelSetOwner object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Resource Set Holder</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Resource Set Holder</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseResourceSetHolder(ResourceSetHolder object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Set</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Set</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelSet(ModelSet object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Descriptor</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Descriptor</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelDescriptor(ModelDescriptor object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Model Manager</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Model Manager</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelManager(ModelManager object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch, but this is the last case anyway.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T defaultCase(EObject object) {
		// Returning non-null here gives every otherwise unhandled object that result.
		return null;
	}

}
