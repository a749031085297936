package com.velmetia.obf.emfadapter;

import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Switch</b> for the model's inheritance hierarchy. It supports the call {@link #doSwitch
 * doSwitch(object)} to invoke the <code>caseXXX</code> method for each class of the model, starting with the actual class of the
 * object and proceeding up the inheritance hierarchy until a non-null result is returned, which is the result of the switch.
 */
public class APISwitch<T> {
	/**
	 * The cached model package
	 */
	protected static APIPackage apiPackage;

	/**
	 * Creates an instance of the switch.
	 */
	public APISwitch() {
		// Static cache shared by all switches; only the first constructor call fills it.
		if (apiPackage == null) {
			apiPackage = APIPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	public T doSwitch(EObject theEObject) {
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// Only classes directly contained in this package are dispatched by ID.
		if (theEClass.eContainer() == apiPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		else {
			// Follows the first supertype only. A foreign class with no supertypes ends in
			// defaultCase. A class whose first-supertype chain never reaches this package also
			// ends there, even if a later supertype belongs to it.
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return eSuperTypes.isEmpty() ? defaultCase(theEObject) : doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		// ID 0 is UMLLabAPI, the only class, so the cast below cannot see another type.
		switch (classifierID) {
			case 0: {
				UMLLabAPI api = (UMLLabAPI)theEObject;
				T result = caseUMLLabAPI(api);
				// A null from the specific case falls through to defaultCase, so subclasses may
				// override either one.
				if (result == null)
					result = defaultCase(theEObject);
				return result;
			}
			default:
				return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Api</em>'. This
	 * implementation returns null; returning a non-null result will terminate the switch.
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Api</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseUMLLabAPI(UMLLabAPI object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'. This
	 * implementation returns null; returning a non-null result will terminate the switch, but this is the last case anyway.
	 * @param object
	 *            the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T defaultCase(EObject object) {
		return null;
	}

} // APISwitch
