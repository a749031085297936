package com.velmetia.util.adapter;

import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilPackage;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * @see com.velmetia.diagrams.util.UtilPackage
 */
public class UtilSwitch<T> {
	/**
	 * Static and shared by all switches; filled on first construction.
	 */
	protected static UtilPackage modelPackage;

	/**
	 * Creates an instance of the switch.
	 */
	public UtilSwitch() {
		if (modelPackage == null) {
			modelPackage = UtilPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	public T doSwitch(EObject theEObject) {
		// theEObject must not be null, since its class is read first.
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// An EClass's container is its package. Classes of this package are dispatched by
		// classifier ID.
		if (theEClass.eContainer() == modelPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		else {
			// Classes from other packages climb through their first supertype only. A class that
			// reaches this package only through a later supertype ends in defaultCase.
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		// IDs match those given in UtilPackageImpl.createPackageContents(): 0 Color, 1 Dimension,
		// 2 ModelLocator, 3 Rectangle, 4 Position. Data-type IDs 5 to 8 and unknown IDs fall to
		// default.
		switch (classifierID) {
			case 0: {
				Color color = (Color)theEObject;
				T result = caseColor(color);
				// Each case tries the class itself, then the Removable case, then defaultCase, and
				// stops at the first non-null result.
				if (result == null) result = caseDiagram(color);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 1: {
				Sized dimension = (Sized)theEObject;
				T result = caseDimension(dimension);
				if (result == null) result = caseDiagram(dimension);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 2: {
				Positioned modelLocator = (Positioned)theEObject;
				T result = caseModelLocator(modelLocator);
				if (result == null) result = caseDiagram(modelLocator);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// Rectangle tries its own case, then Dimension and Position in supertype order, and
			// then the Removable case only once.
			case 3: {
				Rectangle rectangle = (Rectangle)theEObject;
				T result = caseRectangle(rectangle);
				if (result == null) result = caseDimension(rectangle);
				if (result == null) result = casePosition(rectangle);
				if (result == null) result = caseDiagram(rectangle);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 4: {
				Located position = (Located)theEObject;
				T result = casePosition(position);
				if (result == null) result = caseDiagram(position);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Color</em>'.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Color</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseColor(Color object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Dimension</em>'.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Dimension</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseDimension(Sized object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>ModelLocator</em>'.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>ModelLocator</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseModelLocator(Positioned object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Rectangle</em>'.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Rectangle</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseRectangle(Rectangle object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Position</em>'.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Position</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T casePosition(Located object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of {@link Removable}.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of {@link Removable}.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 */
	public T caseDiagram(Removable object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch, but this is the last case anyway.
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject)
	 */
	public T defaultCase(EObject object) {
		return null;
	}

}
