package com.velmetia.obf.adapter;

import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkNote;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkStyle;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.velmetia.diagrams.ink.InkPackage
 */
public class InkSwitch<T> {

	/**
	 * Shared by all switches and set on first construction.
	 */
	protected static InkPackage inkPackage;

	public InkSwitch() {
		if (inkPackage == null) {
			inkPackage = InkPackage.eINSTANCE;
		}
	}

	/**
	 * Invokes the <code>caseXXX</code> methods for the class of the object
	 * until a non-null result is returned,
	 * which is the result of the switch.
	 */
	public T doSwitch(EObject theEObject) {
		// theEObject must not be null, since eClass() is called on it.
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Dispatches on the given class if it belongs to this package,
	 * otherwise walks up to its first supertype.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// A class from another package is walked up by its first supertype only. Further
		// supertypes are never tried, and a class with no supertypes goes straight to defaultCase.
		if (theEClass.eContainer() == inkPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		else {
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
						doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Invokes the <code>caseXXX</code> methods for the given classifier ID
	 * and its supertypes until a non-null result is returned,
	 * which is the result of the switch.
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		// Case numbers are the classifier IDs from InkPackageImpl.createPackageContents. Inside
		// each case, calls run from most specific to most general and stop at the first non-null
		// result.
		switch (classifierID) {
		case 0: { // Ink
			InkPart inkPart = (InkPart)theEObject;
			T result = caseInk(inkPart);
			// Ink inherits from DiagramItem in another package, so its chain goes through
			// DiagramObject, Annotation, EModelElement and Removable, without Compound or
			// DiagramNode.
			if (result == null) result = caseDiagramObject(inkPart);
			if (result == null) result = caseAnnotation(inkPart);
			if (result == null) result = caseEModelElement(inkPart);
			if (result == null) result = caseRemovable(inkPart);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 1: { // Handwriting
			InkNote inkNote = (InkNote)theEObject;
			T result = caseHandwriting(inkNote);
			// Handwriting extends Compound, so Compound's chain follows its own case.
			if (result == null) result = caseCompound(inkNote);
			if (result == null) result = caseDiagramNode(inkNote);
			if (result == null) result = caseDiagramObject(inkNote);
			if (result == null) result = caseAnnotation(inkNote);
			if (result == null) result = caseEModelElement(inkNote);
			if (result == null) result = caseRemovable(inkNote);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 2: { // Gesture
			InkStyle inkStyle = (InkStyle)theEObject;
			T result = caseGesture(inkStyle);
			if (result == null) result = caseCompound(inkStyle);
			if (result == null) result = caseDiagramNode(inkStyle);
			if (result == null) result = caseDiagramObject(inkStyle);
			if (result == null) result = caseAnnotation(inkStyle);
			if (result == null) result = caseEModelElement(inkStyle);
			if (result == null) result = caseRemovable(inkStyle);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 3: { // Compound
			InkGroup inkGroup = (InkGroup)theEObject;
			// Only reached for an object whose class is Compound itself or a subclass from another
			// package. Compound is abstract.
			T result = caseCompound(inkGroup);
			if (result == null) result = caseDiagramNode(inkGroup);
			if (result == null) result = caseDiagramObject(inkGroup);
			if (result == null) result = caseAnnotation(inkGroup);
			if (result == null) result = caseEModelElement(inkGroup);
			if (result == null) result = caseRemovable(inkGroup);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		// An unknown classifier ID skips all typed cases.
		default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Ink</em>'.
	 */
	public T caseInk(InkPart object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Handwriting</em>'.
	 */
	public T caseHandwriting(InkNote object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Gesture</em>'.
	 */
	public T caseGesture(InkStyle object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Compound</em>'.
	 */
	public T caseCompound(InkGroup object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EModel Element</em>'.
	 */
	public T caseEModelElement(EModelElement object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Removable</em>'.
	 */
	public T caseRemovable(Removable object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Annotation</em>'.
	 */
	public T caseAnnotation(Annotation object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Diagram Object</em>'.
	 */
	public T caseDiagramObject(DiagramObject object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Diagram Node</em>'.
	 */
	public T caseDiagramNode(DiagramNode object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 */
	public T defaultCase(EObject object) {
		// If every case returns null, this null is the switch result.
		return null;
	}

}
